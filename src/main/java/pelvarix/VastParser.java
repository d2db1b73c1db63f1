/*
 * Reads a VAST XML document with an Android pull parser and fills a caller-supplied AdResponse
 * with its URLs, duration, media files and tracking events. parse moves to the root element and
 * hands control to parseAd. parseAd walks the events and sends known element names to readTagText,
 * readMediaFile or readTracking until the first Linear element closes. The input stream is
 * consumed and closed by parse, so each instance can parse only once.
 */
package pelvarix;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastParser {
    /**
     * A null namespace makes require() accept the named tag in any namespace.
     */
    private static final String namespace = null;
    /**
     * Set by a constructor and closed at the end of parse.
     */
    private InputStream input = null;


    public VastParser(InputStream stream){
        input = stream;
    }

    public VastParser(String xml){

        try {
            // The XML text is encoded as UTF-8 bytes, and parse passes a null encoding so the
            // parser detects the encoding itself.
            input = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {

        }
    }

    /**
     * The parser must be on the start tag of tag, and it is left on the matching end tag. This
     * lets the caller's next() carry on after the element. An element containing child elements
     * instead of plain text fails the end-tag check and throws.
     */
    private String readTagText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, tag);

        return result.trim();
    }

    private void readMediaFile (XmlPullParser parser, AdResponse response) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "MediaFile");
        // Attributes are read before readTagText because afterwards the parser sits on the end
        // tag, where getAttributeValue no longer sees them. A missing attribute stays null and is
        // trimmed only if present.
        String delivery=parser.getAttributeValue(null,"delivery");
        String width=parser.getAttributeValue(null,"width");
        String height=parser.getAttributeValue(null,"height");
        String content=readTagText(parser,"MediaFile");

        if( delivery != null )
            delivery = delivery.trim();
        if( width != null )
            width = width.trim();
        if( height != null )
            height = height.trim();

        response.addMediaFile( delivery, width, height, content );
    }

    private void readTracking (XmlPullParser parser, AdResponse response) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "Tracking");
        String event=parser.getAttributeValue(null,"event");
        String offset=parser.getAttributeValue(null,"offset");
        String content=readTagText(parser,"Tracking");
        if( event != null )
            event = event.trim();
        if( offset != null )
            offset = offset.trim();
        response.addTracking( event, offset, content );
    }


    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException{
        String result = "";
        // An element with text, such as <Duration> 00:00:15 </Duration>, yields "00:00:15" after
        // nextTag moves to the end tag. An empty element goes straight to END_TAG and yields "".
        if(parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }

        return result.trim();
    }

    private AdResponse parseAd( XmlPullParser parser, AdResponse response ) throws IOException, XmlPullParserException{
        boolean done = false;
        // Starts at the current event, which is the root start tag. The loop stops at the end of
        // the document or after the first closing Linear tag. Elements before that point, such as
        // Impression and Error, are collected; anything after it is ignored.
        for ( int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !done; event = parser.next() ) {

            switch( event ) {
                case XmlPullParser.START_TAG: {
                    // Names not listed here, such as the wrapper elements around the ad, fall
                    // through, and the loop goes on into their children.
                    switch( parser.getName() ) {

                        case "VASTAdTagURI": {
                            String content=readTagText(parser,"VASTAdTagURI");
                            response.setAdTagUri( content );
                            break;
                        }

                        case "Error": {
                            String content=readTagText(parser,"Error");

                            response.addError( content );
                            break;
                        }


                        case "Impression": {
                            String content=readTagText(parser,"Impression");
                            response.addImpression( content );
                            break;
                        }

                        case "Duration": {
                            String content=readTagText(parser,"Duration");

                            response.setDuration(content);
                            break;
                        }

                        case "ClickTracking": {
                            String content=readTagText(parser,"ClickTracking");
                            response.addClickTracking( content );
                            break;
                        }

                        case "ClickThrough": {
                            String content=readTagText(parser,"ClickThrough");
                            response.setClickThrough(content);
                            break;
                        }

                        case "MediaFile": {
                            readMediaFile(parser, response);
                            break;
                        }

                        case "Tracking": {
                            readTracking(parser,response);
                            break;
                        }

                    }
                    break;

                }

                case XmlPullParser.END_TAG: {
                    // Ends the walk once the first Linear element closes, even if more creatives
                    // follow.
                    if("Linear".equals( parser.getName() ) )
                        done = true;
                    break;
                }
            }
        }

        return response;
    }

    /**
     * Fills and returns the supplied response; it throws on malformed XML.
     */
    public AdResponse parse( AdResponse response ) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns raw names including any prefix, so a
            // prefixed tag would not match the plain names in parseAd.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(input, null);

            // nextTag skips leading whitespace to the root start tag and throws if the document
            // starts with text. The loop's first event is therefore START_TAG, and parseAd runs at
            // once.
            parser.nextTag();

            for( int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next() ) {

                switch( event  ) {

                    case XmlPullParser.START_TAG: {
                        return parseAd(parser, response);
                    }
                }
            }

            // Reached only when no start tag is found; it returns a new empty AdResponse rather
            // than the argument.
            return new AdResponse();
        } finally {
            // Closing in finally also runs when parsing throws. A second parse call on the same
            // instance would read from a closed stream.
            input.close();
        }
    }
}
