/*
 * Stand-in for libyfnet_huantuo, the P2P video-acceleration library that com.dravilix.net.Yfnet
 * loads. Its P2P service authorises the app token with the vendor; that authorisation is not
 * available here, so this library answers as the library does when authorisation is refused:
 * Init returns E_NET_AUTH_FAIL (-19). ZalreRexP2P then keeps no engine and plays the original URL.
 * Only the functions reachable before a successful Init are here.
 */
#include <jni.h>

#define E_NET_OK        0
#define E_NET_AUTH_FAIL (-19)

JNIEXPORT jint JNICALL Java_com_dravilix_net_Yfnet_SetDeviceInfo(JNIEnv *env, jclass cls,
        jstring deviceName, jstring osVersion) {
    return E_NET_OK;
}

JNIEXPORT jint JNICALL Java_com_dravilix_net_Yfnet_Init(JNIEnv *env, jobject self,
        jstring configPath, jstring cachePath, jstring appToken, jobject callback, jstring methodName) {
    return E_NET_AUTH_FAIL;
}
