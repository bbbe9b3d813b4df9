/*
 * Helpers for provisioning processors. The two parse overloads turn a provisioned string into a
 * typed value for a global setting or an account setting. Before converting string-typed settings,
 * they substitute the login username and password tags. They return null when the value can't be
 * converted. getChildrenByTagName gives direct-child lookup for DOM elements.
 * applyBriaXUserTypeVisibilities merges user-type GUI visibilities into the settings and into the
 * provisioned SIP template.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.provisioning.core.maps.ProvisioningMaps;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.acctemplates.AccountTemplatesProvider;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EAutoAcceptRequestType;
import com.lanvino.common.controller.settings.branding.EBriaXUserType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ELdapSearchScope;
import com.lanvino.common.controller.settings.branding.EPrackMode;
import com.lanvino.common.controller.settings.branding.EPublicPushType;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ESslTransportType;
import com.lanvino.common.controller.settings.branding.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProcessorUtils {

	private final static String TAG = "ProcessorUtils";

	private static final String LOGIN_USERNAME_TAG = "$loginusername$";
	private static final String LOGIN_PASSWORD_TAG = "$loginpassword$";
	
	/**
	 * Gets a fresh value instance from the setting's type and assigns the converted value. Any
	 * exception during conversion is logged and turns into a null result, so callers must treat
	 * null as "leave unchanged".
	 */
	public static AbstractSettingValue parse(ProvisioningRequest request, ESetting setting, String originalValue) {

		String value = originalValue;
		
		// Replace known tags in string values.
		if (setting.getType().getBaseType() == SettingType.EBaseType.STR) {
			// Tag substitution happens only for string-based settings. Numeric and enum values are
			// parsed as provided.
			value = replaceStringTags(request, originalValue);
		}
		
		AbstractSettingValue res = setting.getType().getInstance();
		
		try {
			// These enum settings are provisioned as ordinals. A non-numeric value throws
			// NumberFormatException and an out-of-range index throws
			// ArrayIndexOutOfBoundsException, and both end up as null.
			if(setting == ESetting.VideoQualityMobile || setting == ESetting.VideoQualityWifi)
			{
			    res.assign( EVideoQualityLevel.values()[Integer.parseInt(value)] );
			}
			else if(setting == ESetting.RingbackTone)
			{
			    res.assign( ERingbackToneType.values()[Integer.parseInt(value)] );
			}
			else if(setting == ESetting.LdapSearchScope)
			{
			    res.assign( ELdapSearchScope.values()[Integer.parseInt(value)] );
			}
			else if (setting == ESetting.LogoutWhenChargingTimeInterval)
			{
				// The value is clamped to the range 0 to 3600. For example, 5000 is stored as 3600
				// and -5 as 0.
				int max = 60*60;

				int val = Integer.parseInt(value);
				if (val > max)
					val = max;
				else if (val < 0)
					val = 0;

				res.assign(val);
			}
			else if (setting == ESetting.CallRecordingEnabled || setting == ESetting.VerifyHttpsCert)
			{
				Variant var = new Variant(Variant.EVariantType.eBoolean,value);
				if (!var.isValid()) {
					Log.w(TAG, "parse() - invalid value for setting "+setting.name()+": "+originalValue);
					return null;
				}
				// Both settings are stored as the negation of the provisioned boolean, so "true"
				// is stored as false. A value the Variant cannot read as boolean returns null
				// without assigning.
				res.assign(!var.getBoolean());
			}
			else {
				res.assign(value);
			}
		} catch (Exception e) {
			Log.w(TAG, "parse() - invalid value for setting "+setting.name()+": "+originalValue);
			return null;
		}
		
		return res;
	}
    
	/**
	 * Account counterpart of the overload above, with the same tag substitution and the same null
	 * result on any conversion exception.
	 */
	public static AbstractSettingValue parse(ProvisioningRequest request, EAccountSetting setting, String originalValue) {

        String value = originalValue;

        // Replace known tags in string values.
        if (setting.getType().getBaseType() == SettingType.EBaseType.STR) {
            value = replaceStringTags(request, originalValue);
        }
        
        AbstractSettingValue res = setting.getType().getInstance();

        try {
            if(setting == EAccountSetting.DtmfType)
            {
                res.assign( EDtmfType.values()[Integer.parseInt(value)] );
            }
            else if(setting == EAccountSetting.SipTransport)
            {
                res.assign( ESipTransportType.values()[Integer.parseInt(value)] );
            }
            else if(setting == EAccountSetting.EncryptAudio)
            {
                res.assign( EEncryptAudio.values()[Integer.parseInt(value)] );
            }
            else if(setting == EAccountSetting.PrackMode)
            {
                res.assign( EPrackMode.values()[Integer.parseInt(value)] );
            }
            else if(setting == EAccountSetting.TsmTransportAcc)
            {
                // Unlike the other enum settings here, the provisioned number is shifted by one.
                // For example, a provisioned 0 selects the second ETsmTransportType constant, and
                // the largest ordinal is out of range.
                res.assign( ETsmTransportType.values()[Integer.parseInt(value)+1] );
            }
            else if(setting == EAccountSetting.TscfMediaTransportAcc)
            {
                res.assign( ETscfSocketTransportType.values()[Integer.parseInt(value)] );
            }
            else if(setting == EAccountSetting.AutoAcceptSubscriptionRequests)
            {
                res.assign( EAutoAcceptRequestType.values()[Integer.parseInt(value)] );
            }
            else if(setting == EAccountSetting.SSlTransport)
            {
                res.assign( ESslTransportType.values()[Integer.parseInt(value)] );
            }
            // Provisioned values 0 and 1 are swapped
            else if(setting == EAccountSetting.IpVersionTypeWifi || setting == EAccountSetting.IpVersionTypeMobile)
            {
            	// For example, 0 maps to index 1 and 1 maps to index 0, while 2 stays at index 2.
            	if(Integer.parseInt(value) == 0){
            		  res.assign( EIpVersionType.values()[1] );
            	}
            	else if(Integer.parseInt(value) == 1){
            		 res.assign( EIpVersionType.values()[0] );
            	}
            	else{
            		 res.assign( EIpVersionType.values()[Integer.parseInt(value)] );
            	}
            }
            else if (setting == EAccountSetting.MTLSClientCertificatePEM || setting==EAccountSetting.MTLSClientPrivateKeyPEM)
            {
            	// Rebuilds PEM line breaks from a single-line value. A literal backslash-n becomes
            	// a newline, "--- " gets a newline after the dashes, and " ---" gets one before
            	// them. So "-----BEGIN CERTIFICATE----- MIIB... -----END CERTIFICATE-----" becomes
            	// three lines.
            	String val = value;
            	val = val.replace("\\n", "\n");
            	val = val.replace("--- ", "---\n");
            	val = val.replace(" ---", "\n---");
            	res.assign(val);
            }
            else if(setting == EAccountSetting.PublicPushMode)
            {
            	res.assign( EPublicPushType.values()[Integer.parseInt(value)] );
            }
            else {
                res.assign(value);
            }
        } catch (Exception e) {
            Log.w(TAG, "parse() - invalid value for account setting "+setting.name()+": "+originalValue);
            return null;
        }
        return res;
	}
    
	private static String replaceStringTags(ProvisioningRequest request, String originalValue) {
		return originalValue
			.replace(LOGIN_USERNAME_TAG, request.getUsername())
			.replace(LOGIN_PASSWORD_TAG, request.getPassword());
	}

	/**
	 * Unlike Element.getElementsByTagName, this looks at direct children only and compares the
	 * exact node name. The result is in document order and may be empty.
	 */
	public static List<Element> getChildrenByTagName(Element parent, String name) {
		List<Element> nodeList = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				nodeList.add((Element) child);
			}
		}
		return nodeList;
	}
	
	/**
	 * The None type changes nothing. Otherwise the type's visibilities overwrite matching entries
	 * in GuiVisibilities and leave the other entries alone. The IM and presence category on the
	 * provisioned SIP template is hidden for Managed users and enabled for every other type, and
	 * the templates are then saved.
	 */
	public static void applyBriaXUserTypeVisibilities(EBriaXUserType userType, ISettings<ESetting> settings, AccountTemplatesProvider atp) {
		if (userType == EBriaXUserType.None)
			return;
		Map<EGuiElement, EGuiVisibility> visibilities = ProvisioningMaps.getBriaXUserTypeVisibilities(userType);
		Map<EGuiElement, EGuiVisibility> settingsVisibilities = settings.getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class);
		
		for(Map.Entry<EGuiElement, EGuiVisibility> visibility : visibilities.entrySet()){
			settingsVisibilities.put(visibility.getKey(), visibility.getValue());
		}
		settings.set(ESetting.GuiVisibilities, settingsVisibilities);
		
		EGuiVisibility imAndPresenceVisibility = EGuiVisibility.Enabled;
		if (userType == EBriaXUserType.Managed)
			imAndPresenceVisibility = EGuiVisibility.Hidden;
		AccountTemplate sipProvTemplate = atp.getProvisionedTemplate(EAccountType.Sip);
		sipProvTemplate.setVisibility(EGuiElement.ImAndPresenceCateg, imAndPresenceVisibility);
		atp.saveTemplates();
	}

}
