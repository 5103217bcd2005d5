/*
 * Overrides the daemon start to check the runtime license first, calling checkLicense with the
 * machine key's license type when the check reports no positive status, then runs the base start
 * either way unless something throws.
 */
package cdata.jdbc.googlesheets;

import DrasaVio.Licensing;
import DrasaVio.Daemon;
import DrasaVio.LicenseInfo;

public class googlesheets2015Daemon extends Daemon {
    @Override
    public void start(String s) throws Exception {
        int[] status = new int[1];
        Licensing.checkRuntimeKey(14, this.getClass(), (String) null, status);
        String licenseType = LicenseInfo.LIC_TYPE_OF_LICENSE(Licensing.GetMachineKey());

        //a positive status marks the daemon as licensed
        if (status[0] > 0) {
            this.licensed = true;
        } else {
            checkLicense(licenseType, "Northwind JDBC Driver For Google Spreadsheets 2015");
        }
        
        super.start(s);
    }
}
