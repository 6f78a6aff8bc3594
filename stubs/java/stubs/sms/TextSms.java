/*
 * Part of the stand-in for the phone's SMS network (see SmsInit): a text message.
 */
package stubs.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public class TextSms implements TextMessage {
    private String address;
    private String text;
    private Date timestamp;

    TextSms(String address, String text, Date timestamp) {
        this.address = address;
        this.text = text;
        this.timestamp = timestamp;
    }

    @Override
    public String getAddress() {
        return address;
    }

    /**
     * Takes any address unchecked, where WMA's Message.setAddress throws IllegalArgumentException
     * for an invalid one.
     */
    @Override
    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public String getPayloadText() {
        return text;
    }

    @Override
    public void setPayloadText(String text) {
        this.text = text;
    }
}
