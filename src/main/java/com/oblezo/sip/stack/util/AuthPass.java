package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.WWWAuthenticate;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.message.auth.SecurityTriad;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages authentications for client/proxy transaction,
 * keeping the saved challenges per realm.<br>
 * Realms are added on authentication challenge; an existing realm
 * is updated only after {@link #enableUpdateAuthentication()} was called.
 * If the realm does not already exist (first time),
 * the rebuild is always allowed.
 */
public class AuthPass {

    private static final Logger log = LoggerFactory.getLogger("AuthPass");

    /**
     * Keyed by realm string, so a WWW and a proxy challenge with the same realm replace each
     * other.
     */
    Map savedChallenges = new TreeMap();

	/**
	 * @return true is current set of challenges is empty
	 */
    public boolean isEmpty() {
        return savedChallenges.isEmpty();
    }

	/**
	 * Clear current set of challenges
	 */
    public void clear() {
        savedChallenges.clear();
    }

	/**
	 * Enable update current set of challenges, must be called only SUCCESSFUL
	 * authentication (200OK etc.)
	 */
    public void enableUpdateAuthentication() {
        Iterator itr = savedChallenges.values().iterator();
    	while (itr.hasNext()) {
    		SavedChallenge sch = (SavedChallenge)itr.next();
    		sch.setUpdateEnabled();
    	}
    }

    /**
     * Add last Authorization and ProxyAuthorization headers into SipRequest,
     * set for these headers nextNC Digest parameters from saved challenge list
     *
     * @param request - SipRequest which must add credentials for
     * @param cac - ClientAuthenticationCallbacks
     * @throws SipException
     */
    public void useLastAuthentications(SipRequest request,
    		ClientAuthenticationCallbacks cac)
    	throws SipException {

        // Existing Authorization and Proxy-Authorization headers are removed first, so each saved
        // challenge adds exactly one header.
        if (savedChallenges == null || cac == null) {
        	return; // nothing to do
        }
        request.removeAuthorizations();
        request.removeProxyAuthorizations();
        Collection collection = savedChallenges.values();
        Iterator itr = collection.iterator();
        while (itr.hasNext()) {
        	SavedChallenge sch = (SavedChallenge)itr.next();
        	DigestChallenge challenge = sch.getChallenge();
        	String realm = challenge.getRealm();
        	// getSecurityTriad must not return null for a saved realm; only realms with a non-null
        	// triad are saved in rebuildRequestWithAuthentication.
        	SecurityTriad triad = cac.getSecurityTriad(realm);
        	String cnonce = sch.getCNonce();
        	// Each call advances the nonce count of every saved challenge, so every request that
        	// is built carries a new nc value.
        	long nc = sch.getNextNC();

			DigestCredential credential = new DigestCredential(request,
                challenge, triad.getUserId(), triad.getPassword(), cnonce, nc);

			if (sch.isProxy()) {
				request.addHeader(new ProxyAuthorization(credential), true);
			} else {
                request.addHeader(new Authorization(credential), true);
			}
        }
    }
    
	/**
	 * Rebuild the request with addition of challenge response to the authorization
	 * challenges.
	 *
	 * @param originalRequest - request, which must be coloned and update by 
	 *                  {@link AuthPass} saved challenges (and increase all nc)
	 * @param seqNumber - sequenceNumber for new CSeq,
	 *                    could be 0 for take CSeq number from originalRequest+1
	 * @param response - SipResponse, which save possible new challenges
	 * @param cac - ClientAuthenticationCallbacks
	 * @return SipRequest was updated copy of originalRequest, ready to send
	 * @throws SipException
	 */
	public SipRequest rebuildRequestWithAuthentication(
			SipRequest originalRequest, long seqNumber,
			SipResponse response, ClientAuthenticationCallbacks cac)
			throws SipException {

		SipRequest newRequest;
        if (cac == null) {
            log.debug("ClientAuthenticationCallbacks is null, "
			    	+ "can't rebuild request with authentication");
            newRequest = null;
        } else {
    		WWWAuthenticate[] auth = response.getWWWAuthenticates();
    		ProxyAuthenticate[] proxyAuth = response.getProxyAuthenticates();
			int updatedCounter = 0;
			int i;
			// A realm that is saved but not enabled for update is skipped, so its old challenge
			// and cnonce stay and it does not count as an update.
			for (i = 0; i < auth.length; i++) {
				DigestChallenge challenge = (DigestChallenge)auth[i].getChallenge();
				String realm = challenge.getRealm();
				SavedChallenge sch = (SavedChallenge)savedChallenges.get(realm);
				if (sch != null && !sch.isUpdateEnabled()) {
                    if (log.isDebugEnabled()) {
					    log.debug("wrong userId/password for realm: " + realm);
                    }
					continue; // do not update
				}
				SecurityTriad triad = cac.getSecurityTriad(realm);
				if (triad != null) {
					updatedCounter++;
                    if (log.isDebugEnabled()) {
					    log.debug((sch == null ? "added" : "updated")
									+ " challenge for realm:" + realm);
                    }

					// A new cnonce is made with each new or replaced challenge, and nc starts
					// again at 0.
					String cnonce = DigestChallenge.generateRandomString("Acme Telecom 2002");

					savedChallenges.put(realm,
						new SavedChallenge(false, challenge, cnonce, 0));
				} else {
					if (log.isDebugEnabled()) {
						log.debug("unknown realm: " + realm);
					}
				}
			}

			// The same rules as above, but the entry is marked as proxy, so it is sent back as
			// Proxy-Authorization.
			for (i = 0; i < proxyAuth.length; i++) {
				DigestChallenge challenge = (DigestChallenge)proxyAuth[i].getChallenge();
				String realm = challenge.getRealm();
				SavedChallenge sch = (SavedChallenge)savedChallenges.get(realm);
				if (sch != null && !sch.isUpdateEnabled()) {
					if (log.isDebugEnabled()) {
						log.debug("wrong password for realm: " + realm);
					}
					continue; // do not update
				}
				SecurityTriad triad = cac.getSecurityTriad(realm);
				if (triad != null) {
					updatedCounter++;
					if (log.isDebugEnabled()) {
						log.debug((sch == null ? "added" : "updated")
								+ " proxy challenge for realm:" + realm);
					}

					String cnonce = DigestChallenge.generateRandomString("Acme Telecom 2002");

					savedChallenges.put(realm,
						new SavedChallenge(true, challenge, cnonce, 0));
				} else {
					if (log.isDebugEnabled()) {
						log.debug("unknown realm: " + realm);
					}
				}
			}

			// Returns null when nothing changed (all realms skipped or unknown); the caller must
			// not resend, or the same rejection repeats.
			if (updatedCounter == 0) {
				log.debug("no updated challenges, "
						+ "can't rebuild request with authentication");
				newRequest = null;
			} else {
            	newRequest = (SipRequest)originalRequest.clone();

				// The clone keeps the old Via headers, so they are removed before the request is
				// sent again as a new transaction.
				newRequest.removeVias();
                CSeq originalCSeq = originalRequest.getCSeq();
				// 0 means use the original number plus one; for example, CSeq 41 becomes 42.
				long cseqNumber = (seqNumber == 0
                		? originalCSeq.getSequenceNumber() + 1 : seqNumber);
				newRequest.setCSeq(new CSeq(cseqNumber, originalCSeq.getMethod()));

				// add saved challenges with their cnonce/nc
				useLastAuthentications(newRequest, cac);
			}
        }
		return newRequest;
	}

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("AuthPass ");
        // One line per realm, in the sorted key order of the TreeMap.
        Set entrySet = savedChallenges.entrySet();
        Iterator itr = entrySet.iterator();
        while (itr.hasNext()) {
            Map.Entry mapEntry = (Map.Entry)itr.next();
            String realm = (String)mapEntry.getKey();
            SavedChallenge sch = (SavedChallenge)mapEntry.getValue();
            sb.append(realm).append(' ').append(sch).append('\n');
        }
        return sb.toString();
    }
}
