package com.talletia.network.xml;

import android.util.Xml;

import com.talletia.network.NetworkClient;
import com.talletia.network.NetworkRequest;
import com.talletia.tools.HttpTools;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Task for leasing the bicycle at a dock's pillar. The dock system takes and answers XML; its
 * result code is the request's result.
 */
public class LeaseBicycleRequest extends NetworkRequest
{
    private static final String URL = "http://203.0.113.1:9002/leaseBicycle";
    private String mPhone;
    private String mPassword;
    private String mBox;
    private String mPillar;

    public LeaseBicycleRequest(NetworkClient client, int requestCode)
    {
        super(client, requestCode);
    }

    public void setData(String phone, String password, String box, String pillar)
    {
        mPhone = phone;
        mPassword = password;
        mBox = box;
        mPillar = pillar;
    }

    @Override
    protected String sendRequest()
    {
        try
        {
            StringWriter writer = new StringWriter();
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(writer);
            xml.startDocument("UTF-8", null);
            xml.startTag(null, "lease");
            xml.startTag(null, "phone").text(mPhone).endTag(null, "phone");
            xml.startTag(null, "password").text(mPassword).endTag(null, "password");
            xml.startTag(null, "box").text(mBox).endTag(null, "box");
            xml.startTag(null, "pillar").text(mPillar).endTag(null, "pillar");
            xml.endTag(null, "lease");
            xml.endDocument();
            return HttpTools.httpPostRequest(URL, writer.toString(), "text/xml; charset=utf-8");
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected Object parseResult(String result)
    {
        if (result == null)
        {
            return null;
        }
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(result));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event == XmlPullParser.START_TAG && "result".equals(parser.getName()))
                {
                    mResult = Integer.parseInt(parser.nextText().trim());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
}
