/*
 * Turns the account section of a provisioning XML response into stored account settings. process
 * gathers one AccountTemplate per account element. It reads the account_list element and, when the
 * FeatureX setting is on, also the bria_x_account_list element. processAccount builds each
 * template from the provisioned template for its protocol and overlays the provisioned data, dial
 * rules, DNS servers, certificate keys, extensions and capabilities. updateAccounts then merges
 * the templates into the fixed-size AccountN slots, which readAccounts loads before the merge and
 * writeAccounts saves back afterwards.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.provisioning.core.maps.ProvisioningMaps;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.acctemplates.AccountTemplatesProvider;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.DialPlan;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ENatTravStrategy;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AccountListProcessor implements IProvisioningXmlProcessor {

	private static final String TAG = "AccountListProcessor";
	
	/**
	 * Only the first account_list element anywhere in the response document is used. When it is
	 * absent, a warning is logged and processing goes on with no templates from it.
	 */
	@Override
	public void process(ProvisioningRequest request) {
		
		NodeList accountListList = request.getResponseDoc().getElementsByTagName("account_list");
		Element accountListElem = (Element) accountListList.item(0);
		if (accountListElem == null) Log.w(TAG, "process() - Account list data not found");
		
		List<AccountTemplate> templates = new ArrayList<AccountTemplate>();
		// Defaults to true, so user-created accounts are removed unless the attribute parses to
		// false. Any exception while building or reading the Variant keeps this default.
		boolean accountListRemoveNonProvisionedFlag = true;
		
		if (accountListElem != null) {
			try {accountListRemoveNonProvisionedFlag = new Variant(
					Variant.EVariantType.eBoolean,
					accountListElem.getAttribute("remove_non_provisioned"))
					.getBoolean();
			} catch (Exception e) {}
			NodeList accountList = accountListElem.getElementsByTagName("account");
			
			// Templates keep document order, and updateAccounts relies on that order when it
			// applies the per-type limits.
			for (int i = 0; i < accountList.getLength(); i++) {
				Element accountElem = (Element) accountList.item(i);
				AccountTemplate template = processAccount(accountElem, request);
				templates.add(template);
			}
		}
		
		// Accounts from the second list go through the same parsing and are then flagged
		// Hardwired. If that list is missing, only a warning is logged.
		if (request.getSettings().getBool(ESetting.FeatureX)) {
			Element briaXAccountListElem = (Element) request.getResponseDoc().getElementsByTagName("bria_x_account_list").item(0);
			if (briaXAccountListElem == null) Log.w(TAG, "process() - Bria X account list data not found");
			else {
				NodeList accountList = briaXAccountListElem.getElementsByTagName("account");
				for (int i = 0; i < accountList.getLength(); i++) {
					Element accountElem = (Element) accountList.item(i);
					AccountTemplate template = processAccount(accountElem, request);
					template.set(EAccountSetting.Hardwired, true);
					templates.add(template);
				}
			}
		}
		
		// With no templates and the default flag, every existing slot is cleared: user-created
		// entries because the flag is true, and provisioned entries because nothing matches them.
		updateAccounts(templates, request, accountListRemoveNonProvisionedFlag);
	}
	
	/**
	 * Builds one template. It starts from a copy of the provisioned template for the account's
	 * protocol, keeping that template's id, then overwrites settings from the child elements.
	 * Custom SIP headers are written to the global settings, not to the returned template.
	 */
	private AccountTemplate processAccount(Element accountElem, ProvisioningRequest request) {
		
        EAccountType accType = EAccountType.Sip;
        String protocol = accountElem.getAttribute("protocol");
        // A protocol that valueOfIgnoreCase rejects falls back to SIP with a warning.
        if (protocol != null) {
            try {
                accType = EAccountType.valueOfIgnoreCase(protocol);
            } catch (Exception e) {
                Log.w(TAG, "process() - Invalid account type \""+protocol+"\", defaulting to SIP");   
            }
        }
        
        AccountTemplatesProvider atp = request.getAccountTemplatesProvider();
        AccountTemplate provisionedTemplate = atp.getProvisionedTemplate(accType); 
        AccountTemplate template = new AccountTemplate(provisionedTemplate.getId(), provisionedTemplate);
        
        // Only direct data children are taken, so the data elements nested inside ext elements are
        // not read here. They are handled further down under their prefixed names.
        List<Element> dataList = ProcessorUtils.getChildrenByTagName(accountElem, "data");
		ENatTravStrategy ntStrategy = null;
        for (Element dataElem : dataList) {
            // Name & value
            String name = dataElem.getAttribute("name");
            String value = dataElem.getAttribute("value");
            
            // Setting
            EAccountSetting setting = ProvisioningMaps.getAccountDataMap().get(name);
            // Names missing from the account data map are skipped with a warning. A value that
            // parse rejects (null) leaves the copied template value unchanged.
            if (setting == null) {
            	Log.w(TAG, "processAccount() - Unknown data element: "+name);
            	continue;
            }
            
            AbstractSettingValue settingValue = ProcessorUtils.parse(request, setting, value);
            if (settingValue != null) {
            	template.set(setting, settingValue);
                // If several NatTraversalStrategy entries appear, the last one that converts wins.
                // After the loop it is applied through setNatTraversalStrategy. Without one, the
                // template's existing settings are only made consistent.
                if (setting == EAccountSetting.NatTraversalStrategy) {
                    ENatTravStrategy converted = (ENatTravStrategy) settingValue.convert(null, ENatTravStrategy.class);
                    if (converted != null)
                        ntStrategy = converted;
                }
                // Provisioned certificate validation value is stored inverted
                if (setting == EAccountSetting.VerifyTlsCert)
                    template.set(setting, !template.getBool(EAccountSetting.VerifyTlsCert));
            }
        } // for [data]

        // Make sure NAT traversal strategy is set correctly
        if (ntStrategy != null)
            template.setNatTraversalStrategy(ntStrategy, request.getSettings());
        else
            template.ensureNatTraversalStrategyIsConsistent(request.getSettings());

        // Rules
        Element rulesNode = (Element) accountElem.getElementsByTagName("rule_list").item(0);
        if (rulesNode != null)
        {
            List<DialPlan> rules = null;
            // Provisioned rules are appended after any dial plans the copied template already had,
            // so the inherited rules keep their place at the front.
            if (template.containsSetting(EAccountSetting.DialPlans))
                rules = template.getList(EAccountSetting.DialPlans, DialPlan.class);
            if (rules == null) 
                rules = new ArrayList<DialPlan>();

            // Append provisioned rules
            NodeList ruleList = rulesNode.getElementsByTagName("rule");
            for (int i = 0; i < ruleList.getLength(); i++)
            {
                Element ruleElem = (Element) ruleList.item(i);
                DialPlan rule = new DialPlan();
                rule.name= ruleElem.getAttribute("name");
                rule.match = ruleElem.getAttribute("match");
                rule.remove= ruleElem.getAttribute("remove");
                rule.add = ruleElem.getAttribute("add");

                rules.add(rule);
            }
            template.set(EAccountSetting.DialPlans, rules);
        }
        // List of secondary DNS servers
        Element dnsListNode = (Element) accountElem.getElementsByTagName("dns_list").item(0);
        if (dnsListNode != null)
        {
            NodeList dnsList = dnsListNode.getElementsByTagName("dns");

            // At most four dns entries are read, mapped in order to the keys dnsServer1 to
            // dnsServer4. Extra entries are ignored, and a key missing from the map is skipped.
            for (int i = 0; i < Math.min(dnsList.getLength(), 4); i++)
            {
                Element dnsNode = (Element) dnsList.item(i);
                EAccountSetting setting = ProvisioningMaps.getAccountDataMap().get("dnsServer"+(i+1));
                if (setting != null)
                {
                    String value = dnsNode.getAttribute("value");
                    AbstractSettingValue settingValue = ProcessorUtils.parse(request, setting, value);
                    template.set(setting, settingValue);
                }
            }
        }
        // List of TLS cert public key signatures (public key fingerprints)
        Element tlsCertKeyListNode = (Element) accountElem.getElementsByTagName("cert_public_key_list").item(0);
        if (tlsCertKeyListNode != null)
        {
            NodeList tlsCertKeyList = tlsCertKeyListNode.getElementsByTagName("cert_public_key");
            String typeName = tlsCertKeyListNode.getAttribute("type");
            
            // The type attribute compared case-insensitively to "accepted" fills
            // CertPublicKeysAccepted. Any other type, including an empty or absent one, fills
            // CertPublicKeysRequired. Either way, empty values are dropped and the list replaces
            // the previous one.
            if (typeName.equalsIgnoreCase("accepted")) {
                List<String> publicKeyList = new ArrayList<String>();
                for (int i = 0; i < tlsCertKeyList.getLength(); i++) {
                    Element tlsCertKeyNode = (Element) tlsCertKeyList.item(i);
                    String publicKey = tlsCertKeyNode.getAttribute("value");
                    if (!TextUtils.isEmpty(publicKey))
                        publicKeyList.add( publicKey );
                }
                template.set(EAccountSetting.CertPublicKeysAccepted, publicKeyList);
            } else {
                List<String> publicKeyList = new ArrayList<String>();
                for (int i = 0; i < tlsCertKeyList.getLength(); i++) {
                    Element tlsCertKeyNode = (Element) tlsCertKeyList.item(i);
                    String publicKey = tlsCertKeyNode.getAttribute("value");
                    if (!TextUtils.isEmpty(publicKey))
                        publicKeyList.add( publicKey );
                }
                template.set(EAccountSetting.CertPublicKeysRequired, publicKeyList);
            }
        }
        // List of Extensions
        Element extListNode = (Element) accountElem.getElementsByTagName("ext_list").item(0);
        if (extListNode != null)
        {
            NodeList extList = extListNode.getElementsByTagName("ext");

            for (int i = 0; i < extList.getLength(); i++)
            {
                Element extNode = (Element) extList.item(i);
                String extTagName= extNode.getAttribute("name");

                // Searches only the current ext node, so each ext name is paired with its own
                // data elements.
                NodeList dataNodes = extNode.getElementsByTagName("data");
				for (int ii = 0; ii < dataNodes.getLength(); ii++) {

					Element dataNode = (Element) dataNodes.item(ii);
					// Name & value
					String name = dataNode.getAttribute("name");

					// The lookup key joins the ext name and the data name with a slash. For
					// example, ext name "abc" with data name "port" looks up "abc/port".
					String dataName = extTagName+"/"+name;
					String value = dataNode.getAttribute("value");

					// Setting
					EAccountSetting setting = ProvisioningMaps.getAccountDataMap().get(dataName);
					if (setting == null) {
						Log.w(TAG, "processAccount() - Unknown data element: "+dataName);
						continue;
					}

					AbstractSettingValue settingValue = ProcessorUtils.parse(request, setting, value);
					if (settingValue != null)
						template.set(setting, settingValue);
				} // for [ext data]
            } // for [ext]
        }
        // List of capabilities
        Element capabilityListNode = (Element) accountElem.getElementsByTagName("capability_list").item(0);
        if (capabilityListNode != null)
        {
            NodeList capabilityList = capabilityListNode.getElementsByTagName("capability");
            String[] capabilityArr;
            List<String[]> capabilities = new ArrayList<String[]>();

            for (int i = 0; i < capabilityList.getLength(); i++)
            {
                Element capabilityNode = (Element) capabilityList.item(i);
                capabilityArr = new String[]{ 
                        capabilityNode.getAttribute("name"),
                        capabilityNode.getAttribute("value") };
                
                // Each capability is stored as a two-element array of name and value. Pairs with
                // an empty name or an empty value are dropped.
                if (TextUtils.isEmpty(capabilityArr[0]) || TextUtils.isEmpty(capabilityArr[1]))
                    continue;

                capabilities.add(capabilityArr);
            }
            template.set(EAccountSetting.CapabilityList, capabilities);
        }
        // List of custom sip header definitions
        Element sipHeadersListNode = (Element) accountElem.getElementsByTagName("sip_header_list").item(0);
        if (sipHeadersListNode != null)
        {
            List<Map<ESipHeaderElem, Variant>> sipCustomHeaders = new ArrayList<Map<ESipHeaderElem, Variant>>();
            NodeList sipHeaders = sipHeadersListNode.getElementsByTagName("sip_header");

            for (int i = 0; i < sipHeaders.getLength(); i++)
            {
                Element sipHeaderNode = (Element) sipHeaders.item(i);
                Map<ESipHeaderElem, Variant> sipHeader = new EnumMap<ESipHeaderElem, Variant>(ESipHeaderElem.class);
                sipHeader.put(ESipHeaderElem.Headers, new Variant(sipHeaderNode.getAttribute("headers")));
                sipHeader.put(ESipHeaderElem.Action, new Variant(sipHeaderNode.getAttribute("action")));
                sipHeader.put(ESipHeaderElem.Methods, new Variant(sipHeaderNode.getAttribute("methods")));
                sipHeader.put(ESipHeaderElem.Name, new Variant(sipHeaderNode.getAttribute("name")));
                sipHeader.put(ESipHeaderElem.Value, new Variant(sipHeaderNode.getAttribute("value")));
                
                sipCustomHeaders.add(sipHeader);
            }
            // This is a global setting, so when several accounts carry a sip_header_list, the one
            // processed last replaces the others.
            request.getSettings().set(ESetting.SipCustomHeaders, sipCustomHeaders);
        }
		
        return template;
	}
	
	/**
	 * Runs three passes over the templates and the slot array. The first drops templates over the
	 * per-type limits. The second updates or clears the existing slots. The third puts the
	 * leftover templates into free slots. The array is then written back in full.
	 */
	@SuppressWarnings("unchecked")
	private void updateAccounts(List<AccountTemplate> templates, ProvisioningRequest request, boolean remNonProvisioned) {
		
		// Read account datas from settings to array, completing with nulls.
		AccountData[] datas = readAccounts(request.getSettings());
		
		int maxAccounts = request.getSettings().getInt(ESetting.MaxAccounts);
		int maxSipAccounts = request.getSettings().getInt(ESetting.MaxSipAccounts);
		int maxXmppAccounts = request.getSettings().getInt(ESetting.MaxXmppAccounts);
		int sipAccounts = 0;
		int xmppAccounts = 0;
		// Only SIP and XMPP templates are counted, and only against their own limits. For example,
		// with MaxSipAccounts 2 and three SIP templates, the third is removed. Templates of other
		// types always pass this pass.
		for (int i=0; i<templates.size();++i) {
			AccountTemplate accT = templates.get(i);
			if (accT.getAccountType() == EAccountType.Sip) {
				if (sipAccounts < maxSipAccounts) {
					++sipAccounts;
				} else {
					Log.w(TAG, "updateAccounts - MaxSipAccounts reached, unable to provision account: " + accT.getStr(EAccountSetting.AccountName));
					// Removing shifts the next template into index i. Decrementing i makes the
					// loop check it instead of skipping it.
					templates.remove(i);
					--i;
				}
			}else if (accT.getAccountType() == EAccountType.Xmpp) {
				if (xmppAccounts < maxXmppAccounts) {
					++xmppAccounts;
				} else {
					Log.w(TAG, "updateAccounts - MaxXmppAccounts reached, unable to provision account: " + accT.getStr(EAccountSetting.AccountName));
					templates.remove(i);
					--i;
				}
			}
		}
		
		// Find existing accounts to update
		for (int i=0; i<maxAccounts; ++i) {
			
			// Already empty entry
			if (datas[i] == null)
				continue;
			
			// Skip user-created data
			if ( datas[i].getEnum(EAccountSetting.TemplateType, EAccTemplateType.class) != EAccTemplateType.Provisioned) {
				if (remNonProvisioned)
					datas[i] = null; // remove non-provisioned
				continue;
			}
			
			// Provisioned data matching any new provisioned template
			AccountTemplate matchingTemplate = null;
			// The first template that isMatching accepts wins.
			for (AccountTemplate t : templates) {
				if (datas[i].isMatching(t)) {
					matchingTemplate = t;
					break;
				}
			}
			
			// No new template matching existing AccountData entry => delete
			if (matchingTemplate == null) {
				datas[i] = null;
				continue;
			}
			
			// Got AccountData existing matching new provisioned AccountTemplate.
			// Update existing account data with new template.
			templates.remove(matchingTemplate);
			// The matched template was removed from the list just above, so it cannot match a
			// later slot and is not added again as a new account. Its settings are copied onto the
			// existing data, and settings the template does not carry stay as they were.
			Set<EAccountSetting> accSettings = matchingTemplate.getAccSettings();
			for (EAccountSetting s : accSettings) {
				AbstractSettingValue val = matchingTemplate.getSettingValue(s);
				datas[i].set(s, val);
			}
		}
		
		// Store remaining new provisioned templates in any available spot in AccountData array
		for (int i=0, index=0; i<templates.size(); ++i) {
			
			AccountTemplate newTemplate = templates.get(i);
			
			// Templates without an AccountName are never stored as new accounts. They can still
			// update an existing slot in the pass above.
			if (TextUtils.isEmpty(newTemplate.getStr(EAccountSetting.AccountName))) {
				Log.d(TAG, "updateAccounts - skipping account with empty name");
				continue;
			}

            // index is kept across templates, so the search for a free slot resumes where the last
            // one was placed. For example, with slots [A, null, B, null], two new templates land
            // in slots 1 and 3.
            while (index < maxAccounts && datas[index] != null)
                ++index;
			if (index < maxAccounts) {
				datas[index] = new AccountData(newTemplate);
			} else {
				Log.e(TAG, "updateAccounts - max accounts reached");
				// Once no free slot remains, this template and all later ones are dropped.
				break;
			}
		}
		// Finally store provisioned accounts
		writeAccounts(datas, request.getSettings());
	}
	
    /**
     * Loads the slots from the settings named Account0 up to Account(MaxAccounts-1).
     * ESetting.valueOf throws IllegalArgumentException if any of these constants does not exist,
     * so MaxAccounts must not exceed the declared AccountN settings.
     */
    private AccountData[] readAccounts(ISettings<ESetting> settings) {
        
        int maxAccounts = settings.getInt(ESetting.MaxAccounts);
        AccountData[] result = new AccountData[maxAccounts];
        
        for (int i = 0; i < maxAccounts; i++) {
            String settingName = "Account"+i;
            ESetting setting = ESetting.valueOf(settingName);
            
            AbstractSettingValue val = settings.getSettingValue(setting);
            result[i] = (AccountData) val.convert(null, AccountData.class);
        }
        
        return result;
    }

    /**
     * Writes every slot back by the same AccountN naming as readAccounts. This lets a slot cleared
     * during the merge reach storage.
     */
    private void writeAccounts(AccountData[] datas, ISettings<ESetting> settings) {

        int maxAccounts = settings.getInt(ESetting.MaxAccounts);

        for (int i = 0; i < maxAccounts; i++) {
            String settingName = "Account"+i;
            ESetting setting = ESetting.valueOf(settingName);

            AccountData data = datas[i];
            // A null slot stores a null map, which clears that account setting.
            if (data != null)
                settings.set(setting, data.getAccountSettings());
            else
            	settings.set(setting, (Map<EAccountSetting, AbstractSettingValue>)null);
        }
    }

}
