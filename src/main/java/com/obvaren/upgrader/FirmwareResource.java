/*
 * A JAX-RS resource under /firmware/ with two GET endpoints. One returns an image description as
 * XML or JSON through FirmwareConverter. The other writes a byte range of the image straight to
 * the servlet response. Each request builds a new Firmware, so the image directory is scanned
 * again every time. The crc path segment is only logged. Failures are logged with the caller's
 * address and rethrown as WebApplicationException.
 */
package com.obvaren.upgrader;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

@Path("/firmware/")
public class FirmwareResource {

    @Context
    private UriInfo uriInfo;
    @Context
    private HttpServletRequest httpReq;


    public FirmwareResource() {
    }

    @Path("{hwLabel}/{hwSrn}/{crc}")
    @GET
    @Produces({"application/xml", "application/json"})
    public FirmwareConverter getUpgradeFirmwareDescription(@PathParam("hwLabel") String hwLabel,
                                             @PathParam("hwSrn") Integer hwSrn,
                                             @PathParam("crc") String crc) {

        try {
            // The absolute path of this request is the base of the returned sw link, so the link
            // points below the same label, srn and crc.
            FirmwareConverter fwConv = new FirmwareConverter(hwLabel, hwSrn, uriInfo.getAbsolutePath());
            UpgraderLogger.getInstance().getLogger().fine("FW Request - " +  hwLabel +
                                                            " (srn = " + hwSrn +
                                                            ", crc = " + crc +
                                                            ", IP remote: " + httpReq.getRemoteAddr() + ")");
            return fwConv;

        } catch (Exception ex) {
            UpgraderLogger.getInstance().getLogger().warning("FW INVALID Request - " +  hwLabel +
                                                                " (srn = " + hwSrn +
                                                                ", crc = " + crc +
                                                                ", IP remote: " + httpReq.getRemoteAddr() + ")");
            // A WebApplicationException that wraps a cause, rather than a response, is returned to
            // the client as HTTP 500.
            throw new WebApplicationException(ex);
        }

    }

    /**
     * The defaults offset 0 and len -1 return the whole image. For example, "?offset=1024&len=512"
     * returns at most 512 bytes starting at byte 1024.
     */
    @Path("{hwLabel}/{hwSrn}/{crc}/sw")
    @GET
    @Produces({"application/octet-stream"})
    public String getUpgradeFirmwareBinary(@Context final HttpServletResponse resp,
                                                @DefaultValue("0") @QueryParam("offset") final Integer offset,
                                                @DefaultValue("-1") @QueryParam("len") final Long len,
                                                @PathParam("hwLabel") String hwLabel,
                                                @PathParam("hwSrn") Integer hwSrn,
                                                @PathParam("crc") String crc) {

        try {
            Firmware fw = new Firmware(hwLabel, hwSrn);
            UpgraderLogger.getInstance().getLogger().log(Level.INFO, "FW Upgrade - {0} (srn = {1}, crc = {2}, IP remote: {3}) - {4} (crc = {5})",
                    new Object[]{hwLabel, hwSrn, crc, httpReq.getRemoteAddr(), fw.getSwFileName(), fw.getSwCrc()});

            byte[] binSw = fw.retrieveSwBytes(offset, len);
            // The length is taken from the array that was actually returned, so a trimmed read
            // reports its real size.
            resp.setContentLength(binSw.length);
            ServletOutputStream out = null;

            try {
                out = resp.getOutputStream();
                out.write(binSw, 0, binSw.length);
            } catch (IOException ioe) {
                UpgraderLogger.getInstance().getLogger().log(Level.WARNING, "getUpgradeFirmwareBinary IOException", ioe);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            
            if (out != null) {
                out.close();
            }

            // Returns null because the body has already been written to the servlet stream.
            return null;

        } catch (Exception ex) {
            UpgraderLogger.getInstance().getLogger().log(Level.WARNING, "FW INVALID Upgrade - {0} (srn = {1}, crc = {2}, IP remote: {3})",
                                                            new Object[]{hwLabel, hwSrn, crc, httpReq.getRemoteAddr()});
            throw new WebApplicationException(ex);

        }

    }


}
