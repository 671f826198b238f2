/*
 * Parses an SDP body and inspects its "m=" sections for video streams. Both public checks build a
 * fresh SDP and call read, which clears, scans and validates it, so a malformed body raises
 * SDPException instead of returning false. hasVideo only looks at media types. hasActiveVideo also
 * drops disabled or inactive streams and, when a codec list is given, needs an offered format that
 * matches one of those codecs.
 */
package com.oblezo.sdp;

import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.RtpProfile;
import com.oblezo.sdp.util.SupportedCodec;

import java.util.List;

/**
 * Utility methods for the SDP object.
 */
public class SDPUtil
{
    /**
     * Defines the hold types that can be present inside an SDP
     * body.
     */
    public enum HoldAttribute
    {
        /**
         * Each constant holds the attribute name as written after "a=". Only INACTIVE is consulted
         * in this class.
         */
        INACTIVE("inactive"),
        SENDONLY("sendonly"),
        RECEIVEONLY("recvonly"),
        SENDRECEIVE("sendrecv");

        private final String stringValue;

        HoldAttribute( final String stringValue )
        {
            this.stringValue = stringValue;
        }

        public String getStringValue()
        {
            return stringValue;
        }
    }

    /**
     * Only static methods are offered, so no instances are created.
     */
    private SDPUtil()
    {

    }

    public static boolean hasVideo( byte[] body )
        throws SDPException
    {
        // A null or zero-length body returns false without any parsing.
        if( body != null && body.length != 0 )
        {
            final SDP sdp = new SDP();

            // Validation here throws when the body has neither session connection info nor any
            // media description, so such a body never reaches the loop.
            sdp.read( body );

            final int nMedia = sdp.getMediaDescriptionNumber();

            for( int i = 0; i < nMedia ; i++ )
            {
                final MediaDescription md = sdp.getMediaDescription( i );
                final MediaAnnouncement ma = md.getMediaAnnouncement();
                // The comparison ignores case, so "m=VIDEO ..." also counts as video.
                if( ma.getMediaType().equalsIgnoreCase( "video" ) )
                {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean hasActiveVideo( byte[] body )
        throws SDPException
    {
        // A null codec list means any enabled, non-inactive video stream is enough.
        return hasActiveVideo( body, null );
    }

    public static boolean hasActiveVideo( byte[] body, List<SupportedCodec> supportedVideoCodecs )
        throws SDPException
    {
        // A video stream is active when its port isn't 0, it isn't marked
        // inactive and, if codecs are given, one of its formats is supported.

        if( body != null && body.length != 0 )
        {
            final SDP sdp = new SDP();

            sdp.read( body );

            final int nMedia = sdp.getMediaDescriptionNumber();

            for( int i = 0; i < nMedia ; i++ )
            {
                final MediaDescription md = sdp.getMediaDescription( i );

                if( !md.getMediaAnnouncement().getMediaType().equalsIgnoreCase( "video" ) )
                {
                    continue;
                }

                int port = md.getMediaAnnouncement().getPort();
                // A port of 0 marks a disabled stream in offer/answer, so such sections are
                // skipped.
                if( port == 0 )
                {
                    continue;
                }

                boolean isCandidateOldHold = false;

                // Only this media section's own attributes are searched; session-level attributes
                // are not examined.
                for( int j = 0, nAttr = md.getAttributesNumber(); j < nAttr; j++ )
                {
                    final Attribute attr = md.getAttribute( j );
                    final String attrName = attr.getName();

                    if( attrName.equalsIgnoreCase( HoldAttribute.INACTIVE.getStringValue() ))
                    {
                        isCandidateOldHold = true;
                        break;
                    }
                }

                if( isCandidateOldHold )
                {
                    continue;
                }

                if( supportedVideoCodecs == null )
                {
                    return true;
                }
                else
                {
                    final MediaAnnouncement ma = md.getMediaAnnouncement();
                    // The secure and AVPF flags come from the media type and transport, and are
                    // passed to the codec search for matching.
                    final RtpProfile profile = new RtpProfile( ma.getMediaType(), ma.getTransport() );
                    final boolean isSecure = profile.isSecure();
                    final boolean isAvpf = profile.isAvpf();
                    for( int k = 0, nFormat = ma.getFormatsNumber(); k < nFormat; k++ )
                    {
                        final String format = ma.getFormat(k);
                        // Looks up this format's rtpmap value, using both the media section and
                        // the whole SDP.
                        final String fullMime = OfferAnswerUtil.searchAttr( md,
                                sdp, "rtpmap", format );
                        SupportedCodec codec = OfferAnswerUtil
                                .searchSupportedCodec( supportedVideoCodecs,
                                                       fullMime, null,
                                                       isSecure, isAvpf );
                        if( codec == null )
                        {
                            codec = OfferAnswerUtil.searchSupportedCodec(
                                    supportedVideoCodecs, fullMime, null,
                                    isSecure, isAvpf );
                        }
                        // The first supported format ends the scan with true. If no format in any
                        // video section matches, the method falls through to false.
                        if( codec != null )
                        {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }   
}
