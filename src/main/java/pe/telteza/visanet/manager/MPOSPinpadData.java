/*
 * Serializable holder for pinpad identity (serial, CPU id, unique id) and location as latitude and
 * longitude strings. Fields start null, and setters store values as given with no parsing.
 * onPinpadConnected receives one, and MPOSSessionObject can keep one for the session.
 */
package pe.telteza.visanet.manager;

import java.io.Serializable;

public class MPOSPinpadData implements Serializable {
    private String serial;
    private String cpuId;
    private String latitude;
    private String longitude;
    private String uniqueId;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getCpuId() {
        return cpuId;
    }

    public void setCpuId(String cpuId) {
        this.cpuId = cpuId;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
