package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.ServerDialogPRACKCallbacks;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.RAck;
import com.oblezo.sip.stack.message.RSeq;
import com.oblezo.sip.stack.message.Require;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Supported;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.TransactionState;

import java.util.ArrayList;

/**
 * Utilities for internal purposes.
 * Used for create and parse PRACK requests.
 * Contain also classes for the list of unacknowledged reliable provisional
 * responses, for {@link com.oblezo.sip.stack.dialog.Dialog}
 */
public abstract class PrackUtil {

	/**
	 * @return  false if response or request doesn't contain
	 *          Supported:100rel header, true otherwise
	 */
	public static boolean hasSupported100rel(SipMessage msg) throws SipException {
		
	    	return (Supported.hasOption(msg.getSupported(), "100rel"));
	}

	/**
	 * @return  false if response or request doesn't contain
	 *          Require:100rel header, true otherwise
	 */
	public static boolean hasRequire100rel(SipMessage msg) throws SipException {
		
	    return (Require.hasOption(msg.getRequires(), "100rel"));
	}
	
	/**
	 * Create new PRACK request from SipResponse, with RAck header
	 * built from the response RSeq and CSeq.
	 * 
	 * @param response - response, which use for create PRACK
	 * 
	 * @return SipRequest "PRACK" request
	 * 
	 * @exception SipException if the response has no RSeq
	 */
	public static SipRequest buildPRACK(SipResponse response)
		throws SipException {

	    CSeq cseq = response.getCSeq();
	    RSeq rseq = response.getRSeq();
	    if(rseq == null)
			throw new SipException("Can't build PRACK "
								+ "- response without RSeq\n" + response);

	    // create new PRACK
        SipRequest prack = new SipRequest();
	    // Only the method and RAck are set here; the caller must fill in the dialog headers before
	    // sending.
	    prack.setMethod("PRACK");

	    RAck rack = new RAck(rseq, cseq);
	    prack.setRAck(rack);
	    
	    return prack;
	}

	/**
	 * Check is PRACK already sent for received reliable responce ?
	 * Add new response RSData (rseq) for storage from first received reliable
	 * responce.
	 * @param dialog - {@link Dialog}
	 * @param response - response, which use for check RSeq
	 * @return  true if PRACK already sent for this RSeq, false otherwise
	 * @exception  SipException if can't add new RSeq for current Dialog
	 */
	public static boolean doesPrackSend(Dialog dialog, SipResponse response)
		throws SipException {

			long[] array = (long[])dialog.getReliablePRData();
			// Each new RSeq is added by copying into an array one longer, so the first call for a
			// given RSeq returns false and later calls return true.
			long responseRSeq = response.getRSeq().getSequenceNumber();
			if (array != null) {
				for (int i = 0; i < array.length; i++) {
					if (array[i] == responseRSeq)
						return true;
				}
				long[] newArray = new long[array.length + 1];
				System.arraycopy(array, 0, newArray, 0, array.length);
				newArray[array.length] = responseRSeq;
				dialog.setReliablePRData(newArray);
				return false;
			}
			array = new long[] { responseRSeq };
			dialog.setReliablePRData(array);

			return false;
	}

	/**
	 * Create transaction object for unack list in {@link Dialog}
	 * @return ServerUnackPRList object
	 */
	public static ServerUnackPRList createServerUnackPR() {
		
    		// Server-side RSeq numbering starts at 70 for each dialog.
    		return new ServerUnackPRList(70);
	}

	public static void sendReliablePR(Dialog dialog, SipResponse response)
		throws SipException {
			ServerUnackPRList supr = (ServerUnackPRList)dialog.getReliablePRData();
			// No second reliable provisional response may be sent before the first one has been
			// acknowledged.
			if (supr.isFirstRespUnack()) {
				throw new SipException("Can't send rel.prov.response, "
										+ "the first one is unacknowledged");
			}
			// The RSeq number is used up even if add() fails below.
			long rseqNumber = supr.nextRSeq++;
			ServerInviteTransaction sit
				= (ServerInviteTransaction)dialog.getInitialTransaction();
			PrackUtil.RelRespTimerJob rrtj = new PrackUtil.RelRespTimerJob(
				rseqNumber, response, dialog, sit, 1);

			// The send and the 500 ms retransmit timer start only when this RSeq was not already
			// in the list.
			if (supr.add(rrtj)) {
				// The response is unlocked so the RSeq and Require headers can be changed before
				// sending.
				response.unlock();
				response.setRSeq(new RSeq(rseqNumber));
				if (!Require.hasOption(response.getRequires(), "100rel"))
					response.addHeader(new Require("100rel"), false);
				sit.sendResponse(response);
				SipTimer.insert(rrtj, 500);
			}
	}

	/**
	 * Currently does nothing.
	 */
	public static void checkIf2xxCanBeUsed(Dialog dialog) throws SipException {
	}
	
	/**
	 * Remove the reliable provisional response acknowledged by the PRACK
	 * from the unack list of the dialog, and stop its retransmission.
	 * @param dialog
	 * @param prack
	 * @return true if the response was removed, false otherwise
	 * @throws SipException
	 */
	public static boolean removeFromUnack(Dialog dialog, SipRequest prack)
		throws SipException {

		boolean removed = false;
		ServerUnackPRList supr
			= (ServerUnackPRList)dialog.getReliablePRData();
		if (supr != null) {
			RAck rack = prack.getRAck();
			long rseqNumber = rack.getRSequenceNumber();
			// Removing the job and then cancelling its timer stops the retransmits; an unknown
			// RAck changes nothing and returns false.
			RelRespTimerJob rrtj = supr.remove(rseqNumber);
			if (rrtj != null) {
				SipTimer.remove(rrtj);
				removed = true;
			}
		}
		return removed;
	}

	
	//************************************************************************/
	//**                           Inner                                    **/
	//************************************************************************/
	
	/**
	 * Timer job class, for hold 18x responce for resend implementation.
	 * Process returns the delay until the next resend (500mS, 1, 2, 4 sec etc),
	 * or 0 to stop.
	 */
	public static class RelRespTimerJob extends MVTimerJob {
		
		static final int MAX_TRANSMISSION_COUNTER = 7;
		
		long rseq;
		SipResponse response;
		Dialog dialog;
		ServerInviteTransaction sit;
		int transmissionCounter;
		int interval;
		
		/**
		 * Counters 2 to 6 double the interval; any other value, including 7, gives 500 ms.
		 */
		public static int getInterval(int transmissionCounter) {
			
			int interval;
			switch(transmissionCounter) {
			case 2: interval = 1000; break;
			case 3: interval = 2000; break;
			case 4: interval = 4000; break;
			case 5: interval = 8000; break;
			case 6: interval = 16000; break;
			default: interval = 500;
			}
			return interval;
		}
		
		public RelRespTimerJob(long rseq, SipResponse response, Dialog dialog,
				ServerInviteTransaction sit, int transmissionCounter) {
			
			super(true, true);
			this.rseq = rseq;
			this.response = response;
			this.dialog = dialog;
			this.sit = sit;
			this.transmissionCounter = transmissionCounter;
			this.interval = getInterval(transmissionCounter);
		}

		public long getRseq() {
			return rseq;
		}

		public SipResponse getResponse() {
			return response;
		}
		
		public Dialog getDialog() {
			return dialog;
		}
		
		public ServerInviteTransaction getTransaction() {
			return sit;
		}
		
    	public int getInterval() {
    	    return interval;
    	}

    	public int getTransmissionCounter() {
    	    return transmissionCounter;
    	}

    	@Override
    	public long process() {
			long newJobTime = 0;

			// Once the INVITE transaction reaches COMPLETED or a later state, it returns 0 and
			// retransmits stop.
			if(sit.getState().ordinal() < TransactionState.COMPLETED.ordinal()) {
				if (++transmissionCounter > MAX_TRANSMISSION_COUNTER) {
					if (dialog.getState() != DialogState.TERMINATED) {
						// exit from dialog
						ServerDialogPRACKCallbacks sdpc
							= dialog.getServerDialogPRACKCallbacks();
						// When the maximum is passed, the PRACK timeout is reported once, only if
						// the dialog is still live, and the job then stops.
						sdpc.PRACKTimeout(dialog);
					}
				} else { // resend transmission
					try {
						sit.sendResponse(response);
					} catch(Throwable e) {
						// A send error ends the retransmits without a timeout callback.
						return newJobTime;
					}
					interval = getInterval(transmissionCounter);
					newJobTime = interval;
					
				}
			}
			return newJobTime;
		}
	}

	/**
	 * List for store tasks for resent 18x responce until reseive PRACK on this
	 * one
	 */
	public static class ServerUnackPRList {

		long nextRSeq;
		long firstRSeq;
		ArrayList<RelRespTimerJob> unackList;
		
		public ServerUnackPRList() { }
		
		public ServerUnackPRList(long firstRSeq) {
		
	    		this.nextRSeq = firstRSeq;
	    		this.firstRSeq = firstRSeq;
	    		this.unackList = new ArrayList<RelRespTimerJob>();
		}
		
		/**
		 * Check if response with the first rseq (not acknowledged) exist
		 * @return  true if first rel.response unacknowledged, false otherwise
		 */
		public synchronized boolean isFirstRespUnack() {

			for (int i = 0; i < unackList.size(); i++) {
	    			RelRespTimerJob unack = unackList.get(i);
	    			// Only the job for the first RSeq blocks further sends; later unacknowledged
	    			// ones do not.
	    			if (unack.rseq == firstRSeq) return true;
			}
			return false;
		}

		/**
		 * Search and remove (from the list) transaction for the RSeq number
		 * @param rseqNumber - req.sequence number
		 * @return RelRespTimerJob object, or null if
		 *         object for specified RSeq not exist
		 */
		public synchronized RelRespTimerJob remove(long rseqNumber) {

			for (int i = 0; i < unackList.size(); i++) {
	    			RelRespTimerJob unack = unackList.get(i);
	    			if (unack.rseq == rseqNumber) {
	    				return unackList.remove(i);
	    			}
			}
			return null;
		}

		/**
		 * Add job in the list (if not exist this job for RSeq in the list)
		 * @param rrtj - RelRespTimerJob, previously created
		 * @return true if job was added, false if job for this RSeq already exist
		 */
		public synchronized boolean add(RelRespTimerJob rrtj) {

			for (int i = 0; i < unackList.size(); i++) {
	    			RelRespTimerJob unack = unackList.get(i);
	    			// Jobs are matched by RSeq, so a second job for the same RSeq is rejected.
	    			if (unack.rseq == rrtj.rseq) {
	    				return false;
	    			}
			}
			unackList.add(rrtj);
			return true;
		}
	}

}
