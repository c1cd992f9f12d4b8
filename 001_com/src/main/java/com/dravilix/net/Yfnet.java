package com.dravilix.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Yfnet {
    public static final   int    E_NET_OK                           = 0 ;
    public static final   int    E_NET_TASK_FINISH                  = 1 ;

    public static final   int    E_NET_FALSE                        = -1;
    public static final   int    E_NET_ERROR_PARA                   = -5;
    public static final   int    E_NET_DISK_NOT_ENOUGH              = -9;
    public static final   int    E_NET_CREATE_TASK_FAILED           = -10;
    public static final   int    E_NET_NO_TASK_BY_HASH              = -12;
    public static final   int    E_NET_PATH_NOT_ACCESS              = -13;
    public static final   int    E_NET_NO_INIT                      = -14;
    public static final   int    E_NET_BIND_LOCAL_HTTP_PORT_FAIL    = -17;
    
    public static final   int    E_NET_AUTH_DOING                   = -18;
    public static final   int    E_NET_AUTH_FAIL                    = -19;
    public static final   int    E_NET_AUTH_EXCEED_CLIENT_NUM       = -20;
    public static final   int    E_NET_DOMAIN_NOT_IN_WHITELIST      = -21;
    public static final   int    E_NET_AUTH_DISABLE                 = -22;
    
    /**
     * Event id handled locally: its iValue is the proxy port, and it is never forwarded to
     * m_callback.
     */
    private static final  int    CALLBACK_ID_HTTP_PROXY_PORT        = 4   ;

    private IYfCallBack          m_callback                         = null;
    
    /**
     * Port of the local proxy, set from the native callback; it stays 0 until that event arrives
     * and is then used in every URL built here.
     */
    private int                  m_iHttpProxyPort                   = 0;
    /**
     * Hash of the most recently created live channel; only JCreateChannel sets it, and nothing
     * here resets it to null.
     */
    private String               m_strLiveHash                      = null;

    static {
        // The library must load before any native method, including SetDeviceInfo just below, can
        // be called; if loading fails, class initialisation fails.
        System.loadLibrary("yfnet_huantuo");
        Yfnet.SetDeviceInfo(android.os.Build.MODEL, android.os.Build.VERSION.RELEASE);
        m_context = null;
    }
    
    
    private native static int   SetDeviceInfo( String strDeviceName, String strOsVersion );
    private native        int   Init         ( String strConfigPath, String strCachePath, String strAppToken, Object objcallback, String strMethodName );
    private native static int   Clear        ( );
    private native static int   CreateTask   ( String strUrl, String strCookies, byte[] btHashBuf);
    private native static int   DeleteTask   ( String strHash );
    private native static int   RunTask      ( String strHash );
    private native static int   PauseTask    ( String strHash );
    private native static int   SetCachePath( String strPath );
    private native static int   SetPlayingTimepoint( String strHash, int iTimePoint, boolean bStart );
    private native static int   SetPlayingStatus( String strHash, boolean bPlaying);
    private native static int   SetSpaceCanUse(int iSize);
    private native static int   SetCallbackFunction(Object objcallback, String strObjName, String strMethodName);
    private native static int   EnableUpload(boolean bUpload);
    private native static int   EnableP2pDownload(boolean bEnableP2p);
    private native static int   SetVideoDuration(String strHash, int iDuration);
    private native static int   CleanCache   ( );
 
    private native static int   CreateChannel( String strUrl, byte[] btHashBuf);
    private native static int   CloseChannel ( String strHash );
    private native static int   RunChannel   ( String strHash );
    private native static int   PauseChannel ( String strHash );
    private native static int   NotifyPlaySuccess( String strHash );
    private native static int   NotifyPlayBuffering( String strHash );
    
    /**
     * Static, so one context serves all instances; IsWifi needs it to be set through
     * JSetAppContext first.
     */
    private static Context      m_context = null;
    
    public static void JSetAppContext( Context context ){
    	m_context = context;
    }
    
    /**
     * Returns true only when a context is set, an active network exists and that network's type is
     * Wi-Fi; no context, no active network or any exception gives false.
     */
    public static boolean IsWifi( ){
    	 boolean bIsWifi = false;
    	 
    	 if(null != m_context ){
	    	 try {
	    		 ConnectivityManager connectivityManager = (ConnectivityManager) m_context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
				 NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				 if( null != networkInfo ){
    		         int iNetworkType = networkInfo.getType();

    		         if( ConnectivityManager.TYPE_WIFI == iNetworkType ){
    		        	 bIsWifi = true;
    		         }
				 }
    		}
    		catch( Exception e) {
    		}
    	 }
    	 
    	 return bIsWifi;
    }
    
    /**
     * Target of native events, named by string in JInit. Example: id 4 with value 8080 only stores
     * the port. Id 1004 first closes the live channel if one was created, then, like every other
     * id, forwards the id and strVal to the app callback when one is set.
     */
    public void CallBackFunction(int iCallBackId, int iValue, String strVal) {
        if( CALLBACK_ID_HTTP_PROXY_PORT == iCallBackId ){
     	   m_iHttpProxyPort = iValue;
        }
        else{
            switch(iCallBackId){
            case IYfCallBack.CALLBACK_ID_LIVE_P2P_NOT_SUPPORT:
              {
            	  if( null != m_strLiveHash ){
            	       CloseChannel(m_strLiveHash);
            	  }
              }
              break;
        	}
            
            if( null != m_callback ){
         	   m_callback.CallBack(iCallBackId, strVal);
            }
        }
    }
    
    public int      JInit(String strConfigPath, String strCachePath, String strAppToken, IYfCallBack callback) {
	  	int iRet = E_NET_ERROR_PARA;
	  	
        // Any null argument returns E_NET_ERROR_PARA before native code is touched, and m_callback
        // is left unchanged.
        if( (null == strConfigPath)||
        		(null == strCachePath)||
        		(null == strAppToken)||
        		(null == callback) ){
        	return iRet;
        }
        // Set before Init, so any event the native side raises during Init can already be
        // forwarded.
        m_callback = callback;

          iRet = Init(strConfigPath, strCachePath, strAppToken, this, "CallBackFunction");

        return iRet;
    }
    
    public int      JClear() {
        return Clear();
    }
    
    public int      JSetCacheSize(int iSize) {
        return SetSpaceCanUse(iSize);
    }

    /**
     * strHash and strHttpProxyUrl are out-parameters; element 0 of each is written on success, so
     * each needs at least one element.
     */
    public int	    JCreateTask( String strOrlUrl, String[] strHash, String[] strHttpProxyUrl ){
    	int iRet = E_NET_ERROR_PARA;
        if( (null == strOrlUrl)||
        		(null == strHash)||
        		(null == strHttpProxyUrl) ){
           
        	 return iRet;
        }
        
         // Native code fills the hash into this buffer; 40 bytes are read back, which leaves one
         // spare byte.
         byte[] hashArray = new byte[40 + 1];
         iRet = CreateTask(strOrlUrl, "", hashArray);
          
         // A task that is already finished still gets a proxy URL, because E_NET_TASK_FINISH
         // counts as success here.
         if( (E_NET_OK == iRet)||(E_NET_TASK_FINISH == iRet) ){
             String strHttpProxy = "http://127.0.0.1:";
             String strAgentPath = "/yfhttpagent/";

             strHash[0] = new String(hashArray, 0, 40);
             strHttpProxy += m_iHttpProxyPort;
             strHttpProxy += strAgentPath;
             strHttpProxy += strHash[0];

             strHttpProxyUrl[0] = strHttpProxy;
             if (strOrlUrl.contains(".m3u8")) {
              	 strHttpProxyUrl[0] += "/playlist.m3u8";
             }
         }
         
         return iRet;
    }
    
    public int      JRunTask(String strHash) {
    	int iRet = E_NET_ERROR_PARA;
    	
    	if( null != strHash ){
    		 // Playing status is marked before the task starts; its return value is ignored, so
    		 // the result comes from RunTask alone.
    		 SetPlayingStatus( strHash, true );
        	
        	 iRet = RunTask(strHash);
    	}
    	
    	return iRet;
    }
    
    public int      JPauseTask(String strHash) {
    	
    	int iRet = E_NET_ERROR_PARA;
    	
    	if( null != strHash ){
    	     // Mirrors JRunTask: status is set to not playing first, and PauseTask's result is
    	     // returned.
    	     SetPlayingStatus( strHash, false );
        	
        	 iRet = PauseTask(strHash);
    	}
    	
    	return iRet;
    }
    
    /**
     * A null hash returns E_NET_ERROR_PARA; otherwise JDeleteTask and JSetVideoDuration return the
     * native result unchanged.
     */
    public int      JDeleteTask(String strHash) {
    	int iRet = E_NET_ERROR_PARA;
    	
    	if( null != strHash ){
            iRet = DeleteTask(strHash);
    	}
    	
    	return iRet;
    }

	public int JSetVideoDuration(String strHash, int iDuration) {
    	int iRet = E_NET_ERROR_PARA;
    	
    	if( null != strHash ){
            iRet = SetVideoDuration(strHash, iDuration);
    	}
    	
    	return iRet;
	}
    
    public int      JCleanCache() {
        return CleanCache();
    }
    public int      JEnableUpload(boolean bUpload) {
        return EnableUpload(bUpload);
    }

    /**
     * Unlike JCreateTask, only E_NET_OK counts as success. A new channel replaces the stored hash,
     * so later channel methods act on the newest channel only.
     */
    public int      JCreateChannel(String strUrl, String[] strHttpProxyUrl) {
    	
        byte[] btChannelHash = new byte[40 + 1];
        int    iRet = CreateChannel(strUrl, btChannelHash);
        if( E_NET_OK == iRet ){
        	m_strLiveHash = new String( btChannelHash, 0, 40 );
        	String strHttpProxy = "http://127.0.0.1:";
        	strHttpProxy += m_iHttpProxyPort;
        	strHttpProxy += "/yflive/";
        	strHttpProxy += m_strLiveHash;
        	strHttpProxyUrl[0] = strHttpProxy;
        }
        
        return iRet;
    }
    
    /**
     * Before any channel is created this returns E_NET_OK without a native call; the hash is kept
     * after closing, so a later call passes it again.
     */
    public int      JCloseChannel() {
    	if( null != m_strLiveHash ){
    	    return CloseChannel(m_strLiveHash);
    	}
    	else{
    		return E_NET_OK;
    	}
    }
    
    /**
     * Resume, pause and the two play notifications follow the same pattern: with no stored hash,
     * each returns E_NET_OK and does nothing.
     */
    public int      JResumeChannel() {
    	if( null != m_strLiveHash ){
    	    return RunChannel(m_strLiveHash);
    	}
    	else{
    		return E_NET_OK;
    	}
    }
    
    public int      JPauseChannel() {
    	if( null != m_strLiveHash ){
    	    return PauseChannel(m_strLiveHash);
    	}
    	else{
    		return E_NET_OK;
    	}
    }
    
    public int      JNotifyPlaySuccess() {
    	if( null != m_strLiveHash ){
    	    return NotifyPlaySuccess(m_strLiveHash);
    	}
    	else{
    		return E_NET_OK;
    	}
    }
    
    public int      JNotifyPlayBuffering() {
    	if( null != m_strLiveHash ){
    	    return NotifyPlayBuffering(m_strLiveHash);
    	}
    	else{
    		return E_NET_OK;
    	}
    }
}
