/*
 * Holds the local system's DICOM network settings on top of DeviceConfig: TCP and TLS ports, PDU
 * size, association limit, AE titles and promiscuous mode. Settings are read from a Properties map
 * with defaults and written back under the same keys. Port defaults come from environment
 * variables with fixed fallbacks, and promiscuous mode is forced off whenever
 * isPromiscuousModeDisabled() says so.
 */
package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnvBase;

import java.util.Properties;

public class SystemConfig extends DeviceConfig {
    
    /**
     * Filled once in the static block with four-letter keys mapped to numeric strings.
     */
    static private Properties m_serviceCodes;

    static {
        m_serviceCodes = new Properties();
        m_serviceCodes.setProperty("StrP","0");
        m_serviceCodes.setProperty("StrU","1");
        m_serviceCodes.setProperty("QR_P","0");
        m_serviceCodes.setProperty("QR_U","2");     
        m_serviceCodes.setProperty("MWLP","0");
        m_serviceCodes.setProperty("MWLU","4");
        m_serviceCodes.setProperty("RM_P","16");
        m_serviceCodes.setProperty("RM_U","32");
        m_serviceCodes.setProperty("ComU","64");
        m_serviceCodes.setProperty("ComP","128");
    }

    /**
     * True when TabBean reports any device or this device is db-only. Any Throwable from these
     * checks yields false, even if the other condition would have held.
     */
    public static boolean isPromiscuousModeDisabled() {
        try {
            if(TabBean.getDeviceCount()!=0 || DotcomConfig.selfDevice().isDbOnly())
                return true;
        }catch(Throwable t) {
            /* no need to handle this */
        }       
        return false;
    }

    int     m_portTCP;
    int     m_portTLS;
    int     m_maxPDUSize;
    int     m_maxAssociations;
    String  m_aeTitle;
    String  m_archiveAE;
    DcBool  m_promiscuousMode;

    /**
     * Initialised to true; while it is false, getArchiveAETitle() returns null.
     */
    boolean  m_isArchiveServer = true;

    /**
     * Base settings are read first, then the properties override the defaults. The port defaults
     * are 104 and 2762, the registered DICOM and DICOM-over-TLS ports, unless DICOM_PORT or
     * DICOM_TLS_PORT parse as integers. An unset or non-numeric variable makes parseInt throw, and
     * the fixed value is kept. For example, DICOM_PORT=11112 with no PORT property gives 11112.
     */
    protected void getSettingsFromWithDefault (Properties props) {
        super.getSettingsFromWithDefault(props);
        int portTCP = 104;
        int portTLS = 2762;

        try {
            portTCP = Integer.parseInt(IMEnvBase.getEnv("DICOM_PORT"));
        }catch(Throwable t) {/* no need to handle this */}

        try {
            portTLS = Integer.parseInt(IMEnvBase.getEnv("DICOM_TLS_PORT"));
        }catch(Throwable t) {/* no need to handle this */}

        m_portTCP         = getIntValue(props, "PORT",             portTCP);
        m_portTLS         = getIntValue(props, "TLS_PORT",         portTLS);
        m_maxPDUSize      = getIntValue(props, "PDU_SIZE",         65536);
        m_maxAssociations = getIntValue(props, "MAX_ASSOCIATIONS", 16);
        m_aeTitle         = getStringValue(props, "AE_TITLE",      
                                           IMEnvBase.getEnv("DICOM_AE_TITLE"));
        m_archiveAE = getStringValue(props, "ARCHIVE_AETITLE", "");
        m_promiscuousMode = getDcBoolValue(props, "PROMISCUOUS_MODE",DcBool.TRUE);  
    
        // Overrides both the stored property and the default, so a stored TRUE is read as FALSE
        // here.
        if(isPromiscuousModeDisabled())
            m_promiscuousMode = DcBool.FALSE;
    }

    public SystemConfig () {
        super (null, false);
    }

    /**
     * Writes the current field values, including a forced FALSE, under the keys that
     * getSettingsFromWithDefault reads.
     */
    protected void fillSettings (Properties props) {
        super.fillSettings(props);
        setIntValue(props, "PORT",             m_portTCP);
        setIntValue(props, "TLS_PORT",         m_portTLS);
        setIntValue(props, "PDU_SIZE",         m_maxPDUSize);
        setIntValue(props, "MAX_ASSOCIATIONS", m_maxAssociations);
        setStringValue(props, "AE_TITLE",      m_aeTitle);
        setStringValue(props, "ARCHIVE_AETITLE", m_archiveAE);
        setDcBoolValue(props, "PROMISCUOUS_MODE",m_promiscuousMode);    
    }

    public int getPortTCP () {
        return m_portTCP;
    }

    public int getPortTLS () {
        return m_portTLS;
    }

    public int getMaxPDU () {
        return m_maxPDUSize;
    }

    public int getMaxAssociations () {
        return m_maxAssociations;
    }

    public String getAETitle () {
        return m_aeTitle;
    }

    public String getArchiveAETitle () {
        // Returns "" rather than null when ARCHIVE_AETITLE was absent, because "" is its read
        // default.
        if(!m_isArchiveServer) {
            return null;
        }
        return m_archiveAE;
    }

    public DcBool getPromiscuousMode () {
        return m_promiscuousMode;   
    }

    /**
     * Not checked against isPromiscuousModeDisabled(); the next read of settings forces FALSE
     * again where that check holds.
     */
    public void setPromiscuousMode (DcBool val) {
        m_promiscuousMode = val;    
    }

    public void setPortTCP (int port) {
        m_portTCP = port;
    }

    public void setPortTLS (int port) {
        m_portTLS = port;
    }

    public void setMaxPDU (int pdu) {
        m_maxPDUSize = pdu;
    }

    public void setMaxAssociations (int loads) {
        m_maxAssociations = loads;
    }

    public void setAETitle (String aet) {
        m_aeTitle = aet;
    }

    public void setArchiveAETitle (String aet) {
        m_archiveAE = aet;
    }

 }
