/*
 * Describes one codec that the local side can offer or accept, without any negotiated payload
 * number. It holds the mime, clock rate, channels, a preferred payload type, an optional ptime and
 * fmtp, extra attributes, the AVPF profile flag and an optional crypto extension. The crypto
 * extension exists only after a setCrypto call, and its presence makes isCrypto true and prints
 * the profile as SAVP or SAVPF. equals and hashCode use the same fields: mime, clock rate,
 * channels, preferred pt, ptime, crypto presence and AVPF. Fmtp, attributes and the crypto key and
 * suites therefore do not affect equality.
 */
package com.oblezo.sdp.util;

import com.oblezo.sdp.Attribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Contains all needed information for 
 * creating offer and for 
 * choosing the proposed codec 
 * and parameters in a answer.
 * It's a codec property, not depending on a number/pt.
 */
public class SupportedCodec
{
	String  mime;
	int     clockRate;
	int     channels;
	int     preferredPt;
	int     ptime;
	String  fmtp;
	/**
	 * Defaults to true; toString marks a false value as "fmtp(m)".
	 */
	boolean isOptionalFmtp=true;
	List<Attribute> attributes=new ArrayList<Attribute>();
	boolean isAvpf;
	/**
	 * Null means no crypto; isCrypto, getCryptoKey and getCryptoSuites all depend on this
	 * reference.
	 */
	Crypto cryptoExt;
		
	/**
	 * Copy constructor.
	 * <p>
	 * The attribute list is copied, the attributes themselves are shared.
	 */
	public SupportedCodec(SupportedCodec rhv)
	{
		mime=rhv.mime;
		clockRate=rhv.clockRate;
		channels=rhv.channels;
		preferredPt=rhv.preferredPt;
		ptime=rhv.ptime;
		fmtp=rhv.fmtp;
		isOptionalFmtp=rhv.isOptionalFmtp;
		attributes=new ArrayList<Attribute>(rhv.attributes);
		isAvpf=rhv.isAvpf();
		// The Crypto copy constructor gives the copy its own suites array; without a crypto
		// extension in rhv the copy has none either.
		if(rhv.isCrypto())
			cryptoExt=new Crypto(rhv.cryptoExt);
	}
	
	public SupportedCodec(String mime, int clockRate, int channels, int preferredPt)
	{
		this.mime=mime;
		this.clockRate=clockRate;
		this.channels=channels;
		this.preferredPt=preferredPt;
	}
	public SupportedCodec(String fullMime /*x/y/z*/, int preferredPt)
	{
		this(
			OfferAnswerUtil.getStandardMimeName(fullMime),
			OfferAnswerUtil.getClockRate(fullMime),
			OfferAnswerUtil.getChannels(fullMime),
			preferredPt);
		// The delegated constructor filled these fields from the parsed parts, so a null mime or a
		// zero clock rate rejects the string with IllegalArgumentException.
		if(mime==null || clockRate==0)
			throw new IllegalArgumentException("wrong full mime:"+fullMime);
	}
	
	public String toShortString()
	{
		// Channels are omitted only when exactly 1, e.g. PCMU, 8000, 1 gives "PCMU/8000" and opus,
		// 48000, 2 gives "opus/48000/2"; a channel count of 0 is printed as "/0", unlike
		// getFullMimeName, which appends channels only above 1.
		return mime+"/"+clockRate+(channels!=1? "/"+channels: "");
	}

	@Override
	public String toString()
	{
		StringBuilder sb=new StringBuilder();
		sb.append(mime).append('/').append(clockRate);
		if(channels!=1)
			sb.append('/').append(channels);
		// For example "PCMU/8000 <0> RTP/AVP ptime=20"; the profile name is chosen from crypto
		// presence and the AVPF flag.
		sb.append(" <").append(preferredPt).append("> ");
		if(isCrypto())
			sb.append(isAvpf? "RTP/SAVPF": "RTP/SAVP");
		else
			sb.append(isAvpf? "RTP/AVPF": "RTP/AVP");
		if(fmtp!=null)
		{
			if(isOptionalFmtp)
				sb.append(" fmtp: ");
			else
				sb.append(" fmtp(m): ");
			sb.append(fmtp);
		}
		for(Attribute attr : attributes)
			sb.append(' ').append(attr.getName()).append(':').append(attr.getValue());
		if(ptime!=0)
			sb.append(" ptime=").append(ptime);
		return sb.toString();
	}

	public String getMime()
	{
		return mime;
	}
	public int getClockRate()
	{
		return clockRate;
	}
	public int getChannels()
	{
		return channels;
	}
	public int getPreferredPt()
	{
		return preferredPt;
	}
	public int getPTime()
	{
		return ptime;
	}
	public String getFmtp()
	{
		return fmtp;
	}
	public boolean isOptionalFmtp()
	{
		return isOptionalFmtp;
	}
	
	public int getAttributesNumber()
	{
		return attributes.size();
	}
	
	public Attribute getAttribute(int ix)
	{
		return attributes.get(ix);
	}
	
	public List<Attribute> getAttributes()
	{
		// Returns the live list, so changes made through it affect this codec.
		return attributes;
	}
	
	public boolean isAvpf()
	{
		return isAvpf;
	}
	
	public boolean isCrypto()
	{
		return cryptoExt!=null;
	}

	public void setMime(String mime)
	{
		this.mime=OfferAnswerUtil.getStandardMimeName(mime);
	}
	public void setClockRate(int clockRate)
	{
		this.clockRate=clockRate;
	}
	public void setChannels(int channels)
	{
		this.channels=channels;
	}
	public void setPreferredPt(int preferredPt)
	{
		this.preferredPt=preferredPt;
	}
	public void setPTime(int ptime)
	{
		this.ptime=ptime;
	}
	public void setFmtp(String fmtp)
	{
		this.fmtp=fmtp;
	}
	public void setOptionalFmtp(boolean isOptionalFmtp)
	{
		this.isOptionalFmtp=isOptionalFmtp;
	}
	
	public void addAttribute(String name, String value)
	{
		addAttribute(new Attribute(name, value));
	}

	public void addAttribute(Attribute attr)
	{
		attributes.add(attr);
	}
	
	public void removeAttribute(String name)
	{
		Iterator<Attribute> itr=attributes.iterator();
		while(itr.hasNext())
		{
			Attribute attr=itr.next();
			// Names are compared case-sensitively and every match is removed; name must not be
			// null. Removing through the iterator avoids ConcurrentModificationException during
			// the loop.
			if(name.equals(attr.getName()))
				itr.remove();
		}
	}

	public void removeAllAttributes()
	{
		attributes.clear();
	}
	
	public void setAvpf(boolean isAvpf)
	{
		this.isAvpf=isAvpf;
	}
	
	/**
	 * Installs a crypto extension with the default key and suite chosen in Crypto's constructor,
	 * replacing any existing one.
	 */
	public void setCrypto()
	{
		setCrypto(null, null);
	}

	public String getFullMimeName()
	{
		StringBuilder sb=new StringBuilder();
		sb.append(mime).append('/').append(clockRate);
		if(channels>1)
			sb.append('/').append(channels);
		return sb.toString();
	}

	public void setFullMime(String fullMime)
	{
		// Overwrites all three parts from the parsed string without the null or zero check done by
		// the String,int constructor.
		mime=OfferAnswerUtil.getStandardMimeName(fullMime);
		clockRate=OfferAnswerUtil.getClockRate(fullMime);
		channels=OfferAnswerUtil.getChannels(fullMime);
	}
		
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;
		SupportedCodec that=(SupportedCodec) o;
		if(!OfferAnswerUtil.strEquals(this.mime, that.mime))
			return false;
		if(this.clockRate!=that.clockRate)
			return false;
		if(this.channels!=that.channels)
			return false;
		if(this.preferredPt!=that.preferredPt)
			return false;
		if(this.ptime!=that.ptime)
			return false;
		if(this.isCrypto()!=that.isCrypto())
			return false;
		if(this.isAvpf!=that.isAvpf)
			return false;
		return true;
	}
	
	@Override
	public int hashCode()
	{
		// Combines the same fields that equals compares, so equal codecs hash equally; the AVPF
		// flag adds 4 or 2 rather than 1 or 0.
		int result=mime!=null? mime.hashCode(): 0;
		result=31*result+clockRate;
		result=31*result+channels;
		result=31*result+preferredPt;
		result=31*result+ptime;
		result=17*result+(isCrypto()? 1: 0);
		result+=isAvpf? 4: 2;
		return result;
	}
	
	public void setCrypto(String key, CryptoAttr.Suite[] suites)
	{
		cryptoExt=new Crypto(key, suites);
	}
	
	public void updateCryptoKey(String key)
	{
		// The key and suites can be updated only after setCrypto has created the extension;
		// otherwise IllegalStateException is thrown.
		if(!isCrypto())
			throw new IllegalStateException("extension must be Crypto");
		cryptoExt.key=key;
	}

	public void updateCryptoSuites(CryptoAttr.Suite[] suites)
	{
		if(!isCrypto())
			throw new IllegalStateException("extension must be Crypto");
		cryptoExt.suites=suites;
	}
	
	public String getCryptoKey()
	{
		return isCrypto()? cryptoExt.key: null;
	}

	public CryptoAttr.Suite[] getCryptoSuites()
	{
		return isCrypto()? cryptoExt.suites: null;
	}

	public static class Crypto
	{
		String key;
		CryptoAttr.Suite[] suites;
		
		Crypto(String key, CryptoAttr.Suite[] suites)
		{
			// A null key or null suites fall back to a fixed default key string and a one-element
			// array holding AES_CM_128_HMAC_SHA1_32.
			key=(key==null? "xxxxxx": key);
			suites=(suites==null? new CryptoAttr.Suite[]{CryptoAttr.Suite.AES_CM_128_HMAC_SHA1_32}: suites);
			this.key=key;
			this.suites=suites;
		}
		
		Crypto(Crypto rhv)
		{
			key=rhv.key;
			// Copies the array so the two instances do not share it; rhv.suites must be non-null.
			suites=new CryptoAttr.Suite[rhv.suites.length];
			System.arraycopy(rhv.suites, 0, suites, 0, suites.length);
		}
	};
	
	

}
