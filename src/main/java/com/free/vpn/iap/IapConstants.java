/*
 * Shared billing constants: the four subscription product ids and the key handed to the
 * BillingProcessor constructor.
 */
package com.free.vpn.iap;

import com.free.base.utils.DesCipher;

public interface IapConstants {
    /**
     * Index order is relied on elsewhere: 0 and 1 are treated as monthly, 2 and 3 as yearly, in
     * listing grouping, validity dates and the purchase methods.
     */
    String[] SUBSCRIPTION_IDS = {
            "subs.month01",
            "subs.month01.premium",
            "subs.month12",
            "subs.month12.premium"
    };

    /**
     * Computed once when the interface is initialized, by passing this fixed string through
     * DesCipher.decryptString.
     */
    String licenseKey = DesCipher.decryptString("VCrlZino1YCiodksPKe99e4/7iDLzHLvNY5KA46gf4cPB+BLYEPSUkj/TV+wryulGN4oPuhBtZ/tRL9epbbZ+0sxyq4qpvKnw9m53pWRUeej5/f/jG/kIN10lkH54//+R7gl0x5AD6uV0RVMVzz+opOFSHQlmsrd/ok8gSfSlZHVzvxWiHqZXuq0iZbZmuOvV68kWtcN4q/OuM6bmT3D1OnTuJYB5k9w4LYgJ8c579efWA1YtyDaTLt8qC1Aj+59EMaTkCUaIdxz2srqmrMkmXuDTr83dSh4oJ/isRg38N4GcDCSADERuUSCH7L2UOvsDRm2h4lFhUv9Q2iYBGaQl0vJqdLvwwrR4f50Mq6eAkkGCjZqIOPAxihDGNEvStSs4ix/MEUWSVED3SisJoMFKwBMWyNJLzHxR+BSzbnM4Mh/rlqMPrrGWzVHzQUOqsbWthB4qZ/ZSz+QFP/IuUXgvKjly/iaOBL7xT9FxAjJDR+IpcgvreDiMlNKe+xlcCe57cDPmsjwG8AO2Ywz2IQjmo==");
}
