package com.zalrerex.sdk.event.dispatchEvent;

/**
 * Common base of the LiveInSdk dispatch listeners that MessageDispatcher keeps.
 */
public interface BasicDispatchListener {
}
