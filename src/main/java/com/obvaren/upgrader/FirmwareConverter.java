/*
 * A JAXB root element named "firmware" for the resource layer, built from a Firmware. It carries
 * the image file name, length and CRC, plus the URI where the binary can be downloaded.
 */
package com.obvaren.upgrader;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "firmware")
public class FirmwareConverter {

    private Firmware fw;
    private URI swUri;

    /**
     * JAXB needs a no-argument constructor.
     */
    public FirmwareConverter() {
    }

    /**
     * Loading the Firmware here means a missing or ambiguous image fails the request. The download
     * URI is the request path with "sw/" appended, for example ".../firmware/abc/7/0x1A" becomes
     * ".../firmware/abc/7/0x1A/sw/".
     */
    public FirmwareConverter(String hwLabel, Integer srn, URI uri) throws Exception {
        fw = new Firmware(hwLabel, srn);
        swUri = UriBuilder.fromUri(uri).path("sw/").build();
    }

    @XmlElement
    public String getSwLabel() {
        return fw.getSwFileName();
    }

    public void setSwLabel(String label) {
        fw.setSwFileName(label);
    }

    @XmlElement
    public String getSwLen() {
        return fw.getSwLen();
    }

    public void setSwLen(String len) {
        fw.setSwLen(len);
    }

    @XmlElement
    public String getSwCrc() {
        return fw.getSwCrc();
    }

    public void setSwCrc(String crc) {
        fw.setSwCrc(crc);
    }

    @XmlElement
    public URI getSwUri() {
        return swUri;
    }

    public void setSwUri(URI uri) {
        this.swUri = uri;
    }

}
