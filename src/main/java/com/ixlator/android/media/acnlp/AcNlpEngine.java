/*
 * Wraps the native NLP API as a lazily created singleton and turns its asynchronous events into
 * blocking calls and UI callback notifications. init registers an inner event reporter with the
 * native layer. recognizePrepare and recognizeEnd each set a static wait flag, call native code,
 * then block on a lock until the reporter handles descriptor 1 or 7, clears the flag and notifies.
 * recognizePrepare stores the recognition type that recognize and recognizeEnd later pass on.
 * recognizeState is static and is written both by caller threads and by the reporter.
 */
package com.ixlator.android.media.acnlp;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.ixlator.android.media.acnlp.data.AcNlpRecEndParamList;
import com.ixlator.android.media.acnlpauxiliary.AcNlpApi;
import com.ixlator.android.media.acnlpauxiliary.AcNlpCallbackEventReport;
import com.ixlator.android.media.interfaces.IAcNlpEngine;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback;
import com.ixlator.android.media.service.IAcNlpUICallback;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Singleton wrapper around the native NLP engine API.
 * Engine events reported by the native layer are forwarded to the UI callback.
 */
public class AcNlpEngine implements IAcNlpEngine {
	private static final String TAG = "AcNlpEngine";
	
	public static boolean listSetWait = false; 
	public static Object listSetLock = new Object();
	
	/**
	 * Set true before the native prepare call and cleared only by the reporter on descriptor 1,
	 * under recPrepareLock.
	 */
	public static boolean recPrepareWait = false;
	public static Object recPrepareLock = new Object();
	
	public static boolean recEndWait = false;		
	public static Object recEndLock = new Object();	
	
	/**
	 * Held by recognize while starting and by prepare and end while they wait. A recognize call on
	 * another thread therefore blocks until a pending prepare or end wait is over.
	 */
	public static Object generalLock = new Object();		 	
	private static int recognizeType = 0; 
	
	public static AcNlpEngineState recognizeState = AcNlpEngineState.IDLE;
	/**
	 * Holds the error code of the last descriptor 1 event. Only the reporter writes it, so it
	 * keeps its value across calls.
	 */
	public static int recognizePrepareResult = 0;
	private static boolean listset = false;
	private static IAcNlpEngine acNlpEngine = null;		
	
	/**
	 * Creates the instance on the first call and returns that same instance on later calls.
	 */
	public static IAcNlpEngine getInstance() {
		if (acNlpEngine == null) {
			acNlpEngine = new AcNlpEngine();
		}
		return acNlpEngine;
	}	
	
	private IAcNlpUICallback uiCallback = null;
	
	public static enum AcNlpEngineState {
		RECOGNIZE,
		IDLE;
	}
	
	private AcNlpApi acNlpApi = new AcNlpApi();
	
	@Override
	public int init(String strParams, Context appContext) {
		Log.d(TAG, "init params: " + strParams);
		// Each init passes a new inner reporter, so events from the native layer reach whatever
		// uiCallback is currently set.
		return acNlpApi.ACNLPInit(strParams, new MyAcNlpCallbackEventReport(), appContext);
	}
	
	@Override
	public void setUICallback(IAcNlpUICallback callBack) {
		this.uiCallback = callBack;
	}
	
	@Override
	public int terminate(int lTimeOutToClose) {
		return acNlpApi.ACNLPTerminate(lTimeOutToClose);
	}
	
	@Override
	public int listSet(String strParams) {
		listSetWait = true;		
		return acNlpApi.ACNLPListSet(strParams);
	}	
	
	@Override	
	public int parameterSet(String strParams) {						 
		return acNlpApi.ACNLPParameterSet(strParams);
	}
	
	
	@Override			
	public int recognizePrepare(int lNLPType, String strParams) {
		recPrepareWait = true;
		// Stored for the later recognize and recognizeEnd calls, which pass it back to native
		// code.
		recognizeType = lNLPType;
		int retVal = acNlpApi.ACNLPRecognizePrepare(lNLPType, strParams);	
		// Waiting only makes sense when native code accepted the request, since only then is a
		// prepare event expected.
		if (retVal == 0) {
			synchronized(generalLock) {
				synchronized(recPrepareLock) {
					while(recPrepareWait) {
						try {
							// Interrupts are swallowed and the loop re-checks the flag, so only
							// the reporter's notify with the flag cleared ends the wait.
							recPrepareLock.wait();
						} catch (InterruptedException e) {
						}
					}//wait for notify from the prepare event callback
					
					retVal = recognizePrepareResult;					
				}
			}
		} else {
			recognizeState = AcNlpEngineState.IDLE;
			try {
				// uiCallback is used here without a null check, so setUICallback must have been
				// called first.
				uiCallback.recognized(false, IAcNlpRecognitionCallback.UICallbackError.RECOGNIZE_PREPARE_ERROR.name(), null);
			} catch (RemoteException e) {
				//ignore
			}
		}		
		// Example: native returns 0 and the event reports error 5, so 5 is returned. If native
		// returns -1 and the stored result is 0, -1 is returned.
		if (recognizePrepareResult != 0) {
			retVal = recognizePrepareResult;
		}
		return retVal;
	}
		
	@Override
	public int recognize(String strParams) {
		int retVal;
		synchronized(generalLock) {
			// The state is set before the native call under generalLock, so getEngineState shows
			// RECOGNIZE while the call runs.
			recognizeState = AcNlpEngineState.RECOGNIZE;
			retVal = acNlpApi.ACNLPRecognize(recognizeType, strParams);			
		}
		// On a native failure the state goes back to IDLE and the UI is told at once, because no
		// event will follow.
		if (retVal != 0) {
			recognizeState = AcNlpEngineState.IDLE;
			try {
				uiCallback.recognized(false, IAcNlpRecognitionCallback.UICallbackError.RECOGNIZE_ERROR.name(), null);
			} catch (RemoteException e) {
				//ignore
			}
		} else {
			recognizeState = AcNlpEngineState.RECOGNIZE;
		}						
		return retVal;
	}
		
	@Override
	public int recognizeEnd(String strParams) {		
		Log.d(TAG, "recognizeEnd from application is called");		
		recEndWait = true;
		// The state is set to IDLE before the end call, so it no longer reads RECOGNIZE even while
		// this thread waits.
		recognizeState = AcNlpEngineState.IDLE;
		int retVal = acNlpApi.ACNLPRecognizeEnd(recognizeType, strParams);		
		
		if (retVal == 0) {
			synchronized(generalLock) {
				synchronized(recEndLock) {
					while(recEndWait) {
						try {
							recEndLock.wait();
						} catch (InterruptedException e) {
						}
						
						try {
							// After each wake-up the thread sleeps 100 ms before re-checking the
							// flag, while still holding generalLock.
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}//wait							
				}
			}
		}
		
		return retVal;
	}
	
	@Override
    public int play(int lType, String strParams) {
		return acNlpApi.ACNLPPlay(lType, strParams);
	}	
	
	private class MyAcNlpCallbackEventReport implements AcNlpCallbackEventReport {
		@Override
		public int iAcNlpCallbackEventReport(int ulDescriptor, int error,
				String strResults, String strUser) {
			Log.d(TAG, "Java - iAcNlpCallbackEventReport:");
			// Example: error 255 is logged as 0xff, and error -1 is logged as 0xffffffff.
			String strError = "0x" + (String.format("%x", error).equals("") ? error : String.format("%x", error)); 
			Log.d(TAG, "iAcNlpCallbackEventReport --> Event: " + ulDescriptor + " ; error : " + strError + " ; strResults : " + strResults + " ; strUser : " + strUser);			
			//hotword recognized
			if (ulDescriptor == 2) {
				Log.d(TAG, "Hotword recognized");
				if (uiCallback != null) {
					 try {
						 uiCallback.hotwordRecognized(strResults);
					 } catch (RemoteException e) {
						 Log.e(TAG, "oops: " + e.getMessage());
					 }
				}				
			}
			
			//list set finished
			if (ulDescriptor == 11) {				
				if (uiCallback != null) {
					try {
						uiCallback.listSetFinished(error == 0, strResults);
					} catch (RemoteException e) {				
						Log.e(TAG, "oops: " + e.getMessage());
					} 
				}
			}				
			//recognize prepare done
			if (ulDescriptor == 1) {
				// The result is stored and the flag is cleared under the same lock before notify.
				// The waiting recognizePrepare thread then reads both once it wakes.
				synchronized(recPrepareLock) {
					recognizePrepareResult = error;
					recPrepareWait = false;				
					recPrepareLock.notify();
				}
				//uiCallback should be notified only if recognize has been prepared
				if (error == 0) {			
					if (uiCallback != null) {
						try {
							uiCallback.prepared(true, IAcNlpRecognitionCallback.UICallbackError.NONE.name());
						} catch (RemoteException ex) {				
							Log.e(TAG, "oops: " + ex.getMessage(), ex);
						}						
					}
				}
			}
			
			//recognize result
			if (ulDescriptor == 6) {	
				Log.d(TAG, "\t" + strResults);
				
				// A null result is reported to the UI as USER_ABORT. A non-null result, even an
				// empty one, is reported as success.
				if (strResults != null) {					
					//success
					if (uiCallback != null) {
						try {
							uiCallback.recognized(true, IAcNlpRecognitionCallback.UICallbackError.NONE.name(), strResults);
						} catch (RemoteException ex) {				
							Log.e(TAG, "oops: " + ex.getMessage(), ex);
						}
					}					
				} else {
					//no result - report as aborted
					if (uiCallback != null) {
						try {
							uiCallback.recognized(false, IAcNlpRecognitionCallback.UICallbackError.USER_ABORT.name(), null);						
						} catch (RemoteException ex) {				
							Log.e(TAG, "oops: " + ex.getMessage(), ex);
						}
					}					
				}

				AcNlpRecEndParamList params = new AcNlpRecEndParamList();
				params.results = Boolean.toString(false);
				Gson gson = new Gson();
				String strParams = gson.toJson(params);
				Log.d(TAG, "" + strParams);

				if (strResults != null && strResults.equals("")) {
					Log.d(TAG, "Not calling recognize end");
				} else {
					Log.d(TAG, "ACNLPRecognizeEnd for event recognize result");
				}
			}			
			//recognize end finish - notify waiting thread that it may continue
			if (ulDescriptor == 7) {			
				// Sets the state to IDLE and releases the thread waiting in recognizeEnd.
				recognizeState = AcNlpEngineState.IDLE;				
				synchronized(recEndLock) {
					recEndWait = false;					
					recEndLock.notify();
				}
			}
			//start listening
			if(ulDescriptor == 12){
				Log.d(TAG, "Listening event");
				if (uiCallback != null) {
					 try {
						 uiCallback.listening();
					 } catch (RemoteException e) {
						 Log.e(TAG, "oops: " + e.getMessage(), e);
					 }
				} 
			}
			
			// Always returns 0, whatever the descriptor and however the UI callbacks went.
			return 0;
		}	
	}
		
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies in 1024-byte chunks until read returns -1; it closes neither stream.
		byte[] buffer = new byte[1024];
	    int read;
	    while ((read = in.read(buffer)) != -1) {
	    	out.write(buffer, 0, read);
	    }
	}			
	
	@Override
	public String getEngineState() {		
		// Returns the enum constant's name, either RECOGNIZE or IDLE.
		return recognizeState.toString();
	}	
}
