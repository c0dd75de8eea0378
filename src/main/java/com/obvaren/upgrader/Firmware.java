/*
 * Finds the one .cmf firmware image for a hardware label, reads its length and CRC from the image
 * header, and serves byte ranges of it. The constructor calls load(), which must resolve the file
 * location before reading the header, because the header read opens swFileAbsolutePath. Every
 * failure along the way is thrown as an exception, so an object that was built always has a file
 * name, a length and a CRC. retrieveSwBytes reopens the file on each call and keeps no stream open
 * between calls.
 */
package com.obvaren.upgrader;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Firmware {

    private String swFileName;
    private String swFileAbsolutePath;
    private String hwLabel;
    /**
     * Holds the header words as "0x" followed by eight uppercase hex digits, with the most
     * significant byte first.
     */
    private String swCrc;
    private String swLen;
    private Integer hwSrn;
    private String swRootPath;



    public Firmware(String hwLabel, int srn) throws Exception {
        // Lowercased because it names the subdirectory under the root path, so "ABC" and "abc"
        // find the same image.
        this.hwLabel = hwLabel.toLowerCase();
        this.hwSrn = srn;
        this.swRootPath = UpgraderProperties.getSwRootPath();

        this.load();
    }


    public byte[] retrieveSwBytes(Integer offset, Long len) throws Exception {

        try {
            File f = new File(swFileAbsolutePath);
            long fileLen = f.length();
            // An offset equal to the file length is accepted and gives an empty array. With a
            // 1000-byte file, offset 200 and len -1, remaining is 800, so 800 bytes come back. A
            // len of 5000 is also cut to 800.
            if (offset == null || offset < 0 || offset > fileLen) {
                throw new IOException("Invalid offset: " + offset);
            }
            long remaining = fileLen - offset;
            if (len == null || len < -1) {
                throw new IOException("Invalid length: " + len);
            }
            if (len == -1 || len > remaining) {
                len = remaining;
            }

            byte[] buffer = new byte[len.intValue()];
            InputStream in = new FileInputStream(swFileAbsolutePath);
            in.skip(offset);
            int bytes_read = in.read(buffer, 0, len.intValue());

            // If read returns fewer bytes than asked, the array is trimmed so callers see only the
            // bytes that were read.
            if (bytes_read != len.intValue()) {
                buffer = Arrays.copyOf(buffer, bytes_read);
            }
            
            in.close();
            return buffer;
        } catch (Exception ex) {
            // Every failure is reported as corruption, including a bad offset or length.
            throw new Exception("Upgrade software is corrupted on server", ex);
        }
    }


    private void load() throws Exception {
        this.loadSwLocation();
        this.loadSwHeaderInfo();
    }


    private void loadSwLocation() throws Exception {
        File swRootDir = new File(this.swRootPath);
        if (!swRootDir.exists()) {
            UpgraderLogger.getInstance().getLogger().warning("SW invalid path configuration : \"" + swRootDir + "\"");
            throw new Exception("Invalid Obvaren upgrade service configuration");
        }

        // Example: root "/srv/fw" and label "abc" give "/srv/fw/abc", which must hold exactly one
        // image.
        String swPath = this.swRootPath + File.separator + hwLabel;
        File swDir = new File(swPath);
        if (!swDir.exists()) {
            throw new Exception("No Obvaren upgrade service available for " + hwLabel);
        }

        FilenameFilter swFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Only all-lowercase or all-uppercase extensions match. A mixed-case name such as
                // ".Cmf" is ignored.
                return name.endsWith(".cmf") || (name.endsWith(".CMF"));
            }
        };

        String[] fileNameList = swDir.list(swFilter);
        // File.list returns null when the path is not a readable directory, so that case counts as
        // missing.
        if (fileNameList == null || fileNameList.length == 0) {
            throw new Exception("Upgrade software is missing on server");
        } else if (fileNameList.length != 1) {
            throw new Exception("Upgrade software is ambiguous on server");
        } else {
            swFileName = fileNameList[0];
            this.swFileAbsolutePath = swPath + File.separator + swFileName;
        }
    }


    /**
     * The header is read as four 32-bit little-endian words: the third is the image length and the
     * fourth is the CRC. A file shorter than 16 bytes gives an EOFException, which is wrapped as
     * corruption.
     */
    private void loadSwHeaderInfo() throws IOException {
        FileInputStream fInput = null;

        try {
            fInput = new FileInputStream(this.swFileAbsolutePath);

            // First two header words are not used
            this.readIntLittleEndian(fInput);
            this.readIntLittleEndian(fInput);

            // Image length
            this.swLen = this.readIntLittleEndian(fInput);

            // Image CRC
            this.swCrc = this.readIntLittleEndian(fInput);

        } catch (IOException ex) {
            throw new IOException("Upgrade software is corrupted on server", ex);
        } finally {
            if (fInput != null) {
                fInput.close();
            }
        }
    }


    private String byteToHexString(int i) {
        // Masking keeps the low byte, and the loop pads to two digits, so 10 becomes "0A".
        String s = Integer.toHexString( i & 0xFF ).toUpperCase();
        while (s.length() < 2) {
            s = "0" + s;
        }
        return s;
    }


    /**
     * The first byte read is the least significant, so bytes 78 56 34 12 give "0x12345678". Any
     * end of stream among the four reads raises EOFException.
     */
    private String readIntLittleEndian(InputStream in) throws IOException {
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        if ((ch1 < 0) || (ch2 < 0) || (ch3 < 0) || (ch4 < 0)) {
            throw(new EOFException());
        }
        return "0x" +
                        this.byteToHexString(ch4) +
                        this.byteToHexString(ch3) +
                        this.byteToHexString(ch2) +
                        this.byteToHexString(ch1);
    }


    public String getSwFileName() {
        return swFileName;
    }

    public void setSwFileName(String label) {
        this.swFileName = label;
    }

    public String getHwLabel() {
        return hwLabel;
    }

    public void setHwLabel(String label) {
        this.hwLabel = label;
    }

    public String getSwFileAbsolutePath() {
        return swFileAbsolutePath;
    }

    public void setSwFileAbsolutePath(String path) {
        this.swFileAbsolutePath = path;
    }

    public String getSwCrc() {
        return swCrc;
    }

    public void setSwCrc(String crc) {
        this.swCrc = crc;
    }

    public String getSwLen() {
        return swLen;
    }

    public void setSwLen(String len) {
        this.swLen = len;
    }

    public Integer getHwSrn() {
        return hwSrn;
    }

    public void setHwSrn(Integer srn) {
        this.hwSrn = srn;
    }

}
