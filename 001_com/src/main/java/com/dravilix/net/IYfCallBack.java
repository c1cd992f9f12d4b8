/*
 * Callback contract that receives native event ids with a string parameter.
 */
package com.dravilix.net;

public interface IYfCallBack {

	final static int CALLBACK_ID_LIVE_P2P_NOT_SUPPORT = 1004;

	abstract public void CallBack(int iCallbackId, String strParam);
}
