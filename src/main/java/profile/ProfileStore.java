/*
 * Holds an EID and two text parameters, each empty until its setter is called.
 */
package profile;

public class ProfileStore {
    private String eid = "";
    private String updateFileBerTlv = "";
    private String nasSecurityCmdBasic = "";

    public void setEid(String eid) {
        this.eid = eid;
    }

    public void setBerParams(String updateFileBerTlv, String nasSecurityCmdBasic) {
        this.updateFileBerTlv = updateFileBerTlv;
        this.nasSecurityCmdBasic = nasSecurityCmdBasic;
    }
}
