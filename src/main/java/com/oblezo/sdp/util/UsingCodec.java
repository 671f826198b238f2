/*
 * Holds the negotiated state of one codec within one stream after offer/answer. The receive and
 * send payload types and ptimes may differ, local and remote host, port and fmtp are kept side by
 * side, and the receive and send flags give the direction. Crypto is an optional pair of local and
 * remote CryptoAttr that setCrypto sets together. equals and equalsWithoutPTime both go through
 * equalsImpl, which logs the first mismatching field at debug level. equalsWithoutSendRecv checks
 * the same fields except the receive and send flags, includes ptimes and does not log. None of the
 * comparisons look at the local or remote attribute lists.
 */
package com.oblezo.sdp.util;

import com.oblezo.sdp.Attribute;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains all properties of a one using codec.
 * Like a SupportedCodec, but it contains properties of a one particular using codec.
 * For example, 'pt' and addresses are filled. Etc.
 * It's a codec of a stream in SDP file and depends on 'number', pt. 
 */
public class UsingCodec
{
	/**
	 * The logger is named by a fixed string rather than by class; equalsImpl uses it to report why
	 * two codecs differ.
	 */
	private static final Logger log = LoggerFactory.getLogger("UsingCodec");

	String  mime;
	int     clockRate;
	int     channels;
	/**
	 * Payload type numbers for each direction; toShortString and toString print one number when
	 * they match and "receive,send" otherwise.
	 */
	int     receivePt;
	int     sendPt;
	String  localHost;
	int     localPort;
	String  remoteHost;
	int     remotePort;
	/**
	 * A ptime of 0 is left out of toString.
	 */
	int     receivePTime;
	int     sendPTime; // SDP is to the peer
	/**
	 * Direction flags; both false makes isInactive true, and toString turns the pair into a mode
	 * name via OfferAnswerUtil.getSendRecvMode.
	 */
	boolean receive;
	boolean send;
	String  localFmtp;
	String  remoteFmtp;
	/**
	 * Attributes from the local and remote descriptions; toString prints these lists, but every
	 * equality method ignores them.
	 */
	List<Attribute> localAttributes=new ArrayList<Attribute>();
	List<Attribute> remoteAttributes=new ArrayList<Attribute>();
	boolean isAvpf;
	/**
	 * Null means the stream has no crypto; setCrypto replaces it with a fresh holder.
	 */
	Crypto cryptoExt;
	
	public UsingCodec(
		String mime, 
		int clockRate, 
		int channels, 
		int receivePt, 
		int sendPt, 
		String localHost, 
		int localPort, 
		String remoteHost, 
		int remotePort, 
		int receivePTime, 
		int sendPTime, 
		boolean receive, 
		boolean send, 
		String localFmtp, 
		String remoteFmtp
	)
	{
		this.mime=mime;
		this.clockRate=clockRate;
		this.channels=channels;
		this.receivePt=receivePt;
		this.sendPt=sendPt;
		this.localHost=localHost;
		this.localPort=localPort;
		this.remoteHost=remoteHost;
		this.remotePort=remotePort;
		this.receivePTime=receivePTime;
		this.sendPTime=sendPTime;
		this.receive=receive;
		this.send=send;
		this.localFmtp=localFmtp;
		this.remoteFmtp=remoteFmtp;
	}
	
	public String toShortString()
	{
		StringBuilder sb=new StringBuilder();
		sb.append(mime).append('/').append(clockRate);
		if(channels>1)
			sb.append('/').append(channels);

		sb.append(" (");
		// For example PCMU, 8000, 1 with pts 0 and 0 gives "PCMU/8000 (0) ", and with pts 96 and
		// 97 gives "PCMU/8000 (96,97) "; the result ends with a space.
		if(receivePt==sendPt)
			sb.append(receivePt);
		else
			sb.append(receivePt).append(',').append(sendPt);
		sb.append(") ");
		return sb.toString();
	}

	@Override
	public String toString()
	{
		StringBuilder sb=new StringBuilder();
		sb.append(mime).append('/').append(clockRate);
		if(channels>1)
			sb.append('/').append(channels);
		sb.append(" (");
		if(receivePt==sendPt)
			sb.append(receivePt);
		else
			sb.append(receivePt).append(',').append(sendPt);
		sb.append(") ");
		if(isCrypto())
			sb.append(isAvpf? "RTP/SAVPF": "RTP/SAVP");
		else
			sb.append(isAvpf? "RTP/AVPF": "RTP/AVP");
		sb.append(' ');
		sb.append(localHost).append(':').append(localPort);
		sb.append(' ');
		sb.append(remoteHost).append(':').append(remotePort);
		// Appended only when getSendRecvMode returns a non-null name for the receive/send pair.
		String sendRecvMode=OfferAnswerUtil.getSendRecvMode(receive, send);
		if(sendRecvMode!=null)
			sb.append(' ').append(sendRecvMode);
		if(receivePTime!=0)
			sb.append(" rcvptime=").append(receivePTime);
		if(sendPTime!=0)
			sb.append(" sndptime=").append(sendPTime);
		if(localFmtp!=null)
			sb.append(" local fmtp=").append(localFmtp);
		if(remoteFmtp!=null)
			sb.append(" remote fmtp=").append(remoteFmtp);
		if(!localAttributes.isEmpty())
		{
			sb.append(" local attr=");
			boolean isFirst=true;
			for(Attribute attr : localAttributes)
			{
				if(isFirst)
					isFirst=false;
				else
					sb.append(' ');
				sb.append(attr.toString());
			}
		}
		if(!remoteAttributes.isEmpty())
		{
			sb.append(" remote attr=");
			boolean isFirst=true;
			for(Attribute attr : remoteAttributes)
			{
				if(isFirst)
					isFirst=false;
				else
					sb.append(' ');
				sb.append(attr.toString());
			}
		}
		if(isCrypto())
		{
			sb.append(" Crypto");
			// Prints the CryptoAttr objects through their toString; either side may print as
			// "null".
			sb.append(" local=").append(getCryptoLocal());
			sb.append(" remote=").append(getCryptoRemote());
		}
		return sb.toString();
	}
	
	public String getMime()
	{
		return mime;
	}
	public void setMime(String mime)
	{
		this.mime=mime;
	}
	public String getFullMimeName()
	{
		// Same format as the mime part of toShortString: channels appear only above 1.
		StringBuffer sb=new StringBuffer();
		sb.append(mime).append('/').append(clockRate);
		if(channels>1)
			sb.append('/').append(channels);
		return sb.toString();
	}
	
	public boolean isInactive()
	{
		return 
			(!receive && !send) ||
			"0.0.0.0".equals(localHost) ||
			"::".equals(localHost) ||
			"0.0.0.0".equals(remoteHost) ||
			"::".equals(remoteHost) ||
			localPort==0 ||
			remotePort==0;
	}
	
	public int getClockRate()
	{
		return clockRate;
	}

	public void setClockRate(int clockRate)
	{
		this.clockRate=clockRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels=channels;
	}

	public int getReceivePt()
	{
		return receivePt;
	}

	public void setReceivePt(int receivePt)
	{
		this.receivePt=receivePt;
	}

	public int getSendPt()
	{
		return sendPt;
	}

	public void setSendPt(int sendPt)
	{
		this.sendPt=sendPt;
	}

	public String getLocalHost()
	{
		return localHost;
	}
	
	public void setLocalHost(String localHost)
	{
		this.localHost=localHost;
	}
	
	public int getLocalPort()
	{
		return localPort;
	}
	
	public void setLocalPort(int localPort)
	{
		this.localPort=localPort;
	}

	public String getRemoteHost()
	{
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost)
	{
		this.remoteHost=remoteHost;
	}

	public int getRemotePort()
	{
		return remotePort;
	}

	public void setRemotePort(int remotePort)
	{
		this.remotePort=remotePort;
	}

	public int getReceivePTime()
	{
		return receivePTime;
	}

	public void setReceivePTime(int receivePTime)
	{
		this.receivePTime=receivePTime;
	}

	public int getSendPTime()
	{
		return sendPTime;
	}

	public void setSendPTime(int sendPTime)
	{
		this.sendPTime=sendPTime;
	}

	public boolean getReceive()
	{
		return receive;
	}

	public void setReceive(boolean receive)
	{
		this.receive=receive;
	}

	public boolean getSend()
	{
		return send;
	}

	public void setSend(boolean send)
	{
		this.send=send;
	}

	public String getLocalFmtp()
	{
		return localFmtp;
	}

	public void setLocalFmtp(String localFmtp)
	{
		this.localFmtp=localFmtp;
	}

	public String getRemoteFmtp()
	{
		return remoteFmtp;
	}

	public void setRemoteFmtp(String remoteFmtp)
	{
		this.remoteFmtp=remoteFmtp;
	}

	public void addLocalAttribute(Attribute attr)
	{
		localAttributes.add(attr);
	}
	
	public void addRemoteAttribute(Attribute attr)
	{
		remoteAttributes.add(attr);
	}
	
	public void setLocalAttributes(List<Attribute> attributes)
	{
		// Stores the given list itself, so later changes the caller makes to it show up here; the
		// list must be non-null for the size, get and print methods to work.
		localAttributes=attributes;
	}

	public void setRemoteAttributes(List<Attribute> attributes)
	{
		remoteAttributes=attributes;
	}

	public int getLocalAttributesNumber()
	{
		return localAttributes.size();
	}
	
	public int getRemoteAttributesNumber()
	{
		return remoteAttributes.size();
	}
	
	public Attribute getLocalAttribute(int ix)
	{
		return localAttributes.get(ix);
	}
	
	public Attribute getRemoteAttribute(int ix)
	{
		return remoteAttributes.get(ix);
	}
	
	public boolean isCrypto()
	{
		return cryptoExt!=null;
	}
	
	public boolean isAvpf()
	{
		return isAvpf;
	}
	
	public void setAvpf(boolean isAvpf)
	{
		this.isAvpf=isAvpf;
	}
	
	public CryptoAttr getCryptoLocal()
	{
		return isCrypto()? cryptoExt.local: null;
	}
	
	public CryptoAttr getCryptoRemote()
	{
		return isCrypto()? cryptoExt.remote: null;
	}

	public void setCrypto(CryptoAttr local, CryptoAttr remote)
	{
		// Always builds a new holder, so calling it again replaces both sides; passing nulls still
		// makes isCrypto true.
		cryptoExt=new Crypto();
		cryptoExt.local=local;
		cryptoExt.remote=remote;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		return equalsImpl(obj, true);
	}

	public boolean equalsWithoutPTime(Object obj)
	{
		return equalsImpl(obj, false);
	}
	
	/**
	 * Checks fields in a fixed order and stops at the first mismatch, logging which field differs;
	 * a null or non-UsingCodec obj gives false without logging. With usePTime false the receive
	 * and send ptimes are skipped; otherwise a ptime mismatch returns false at once.
	 */
	public boolean equalsImpl(Object obj, boolean usePTime)
	{
		boolean result=false;
		if(obj instanceof UsingCodec)
		{
			// Both descriptions are built with toString for the debug log before any field is
			// compared.
			log.debug("Compare: "+toString()+"\nwith: "+obj.toString());
			UsingCodec other=(UsingCodec) obj;
			if     (!strEquals(mime, other.mime))
				log.debug("No equals mime");
			else if(clockRate!=other.clockRate)
				log.debug("No equals clockRate");
			else if(channels!=other.channels)
				log.debug("No equals channels");
			else if(receivePt!=other.receivePt)
				log.debug("No equals receive pt");
			else if(sendPt!=other.sendPt)
				log.debug("No equals send pt");
			else if(!strEquals(localHost, other.localHost))
				log.debug("No equals local hosts");
			else if(localPort!=other.localPort)
				log.debug("No equals local ports");
			else if(!strEquals(remoteHost, other.remoteHost))
				log.debug("No equals remote hosts");
			else if(remotePort!=other.remotePort)
				log.debug("No equals remote ports");
			else
			{
				if(usePTime)
				{
					if(receivePTime!=other.receivePTime)
					{
						log.debug("No equals receive ptime");
						return result;
					}
					if(sendPTime!=other.sendPTime)
					{
						log.debug("No equals send ptime");
						return result;
					}
				}
				else
				{
					log.debug("PTime are ignored");
				}
				// Fmtp strings are compared as raw text with strEquals, so only differences in
				// case are tolerated.
				if     (receive!=other.receive)
					log.debug("No equals receive");
				else if(send!=other.send)
					log.debug("No equals send");
				else if(!strEquals(localFmtp, other.localFmtp)) // todo: should compare normalized value
					log.debug("No equals local fmtp");
				else if(!strEquals(remoteFmtp, other.remoteFmtp)) // todo: should compare normalized value
					log.debug("No equals remote fmtp");
				else if(isCrypto()!=other.isCrypto())
					log.debug("Not equals: both codecs must have or not have crypto");
				else // named codecs are equals
				{
					if(isCrypto())
					{
						CryptoAttr la=getCryptoLocal();
						CryptoAttr ra=getCryptoRemote();
						CryptoAttr lb=other.getCryptoLocal();
						CryptoAttr rb=other.getCryptoRemote();
						// When both codecs have crypto, all four CryptoAttr values must be
						// non-null; if any is missing, the codecs are not equal even when every
						// other field matches.
						if(la==null || ra==null || lb==null || rb==null)
							log.debug("No equals existed local/remote crypto");
						else if(!la.equals(lb))
							log.debug("No equals local crypto");
						else if(!ra.equals(rb))
							log.debug("No equals remote crypto");
						else
						{
							// The AVPF profile flag is the last check in both the crypto and the
							// non-crypto branch.
							if(isAvpf!=other.isAvpf)
								log.debug("NO equals profile AVP/AVFP");
							else
							{
								log.debug("Using codecs are equals");
								result=true;
							}
						}
					}
					else
					{
						if(isAvpf!=other.isAvpf)
							log.debug("NO equals profile AVP/AVFP");
						else
						{
							log.debug("Using codecs are equals");
							result=true;
						}
					}
				}
			}
		}
		return result;
	}
	
	public boolean equalsWithoutSendRecv(Object obj)
	{
		boolean result=false;
		if(obj instanceof UsingCodec)
		{
			UsingCodec other=(UsingCodec) obj;
			// Uses the same fields as equalsImpl with ptimes included, but receive and send are
			// not compared, so a difference only in direction still yields true.
			if(
				strEquals(mime, other.mime) &&
				clockRate==other.clockRate &&
				channels==other.channels &&
                receivePt==other.receivePt &&
                sendPt==other.sendPt &&
                strEquals(localHost, other.localHost) &&
                localPort==other.localPort &&
                strEquals(remoteHost, other.remoteHost) &&
                remotePort==other.remotePort &&
                receivePTime==other.receivePTime &&
                sendPTime==other.sendPTime &&
                strEquals(localFmtp, other.localFmtp) && // todo: should compare normalized value
                strEquals(remoteFmtp, other.remoteFmtp) && // todo: should compare normalized value
                isCrypto()==other.isCrypto()
            )
            {
				if(isCrypto())
				{
					CryptoAttr la=getCryptoLocal();
					CryptoAttr ra=getCryptoRemote();
					CryptoAttr lb=other.getCryptoLocal();
					CryptoAttr rb=other.getCryptoRemote();
					// Same crypto rule as equalsImpl: all four CryptoAttr values must be present
					// and pairwise equal.
					if( la!=null && ra!=null && lb!=null && rb!=null &&
						la.equals(lb) &&
						ra.equals(rb)
					)
					{
						if(isAvpf==other.isAvpf)
							result=true;
					}
				}
				else
				{
					if(isAvpf==other.isAvpf)
						result=true;
				}
            }
		}
		return result;
	}
	
	private static boolean strEquals(String s1, String s2)
	{
		// Null equals only null, a non-null value never equals null, and otherwise case is
		// ignored, so "PCMU" and "pcmu" match.
		return 
			s1==null && s2==null? true:
			s1==null?           false:
			s1.equalsIgnoreCase(s2);
	}
	
	/**
	 * Plain holder for the local and remote crypto attributes; its fields are public and either
	 * may be null.
	 */
	public static class Crypto
	{
		public CryptoAttr local;
		public CryptoAttr remote;
	};

}
