/*
 * Assembles a module description: one JsonParams holding the module name, optional page
 * parameters, and a list of links. Each link is a copy of some page data plus an element id.
 * Callers may set the module and add links in any order; build() then attaches the link list and
 * returns the same module instance on every call.
 */
package jp.co.weltalin.android.customlog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class LinkModuleCreator {
    JsonParams module;
    LinkDataList links;

    private HashMap<String, String> convertToHashMap(CustomLogPageData pageData) {
        HashMap<String, String> hash = new HashMap<String, String>();
        try {
            Iterator<?> it = pageData.entrySet().iterator();
            while (it.hasNext()) {
                @SuppressWarnings("unchecked")
                Map.Entry<String, Object> pairs = (Map.Entry<String, Object>) it.next();
                Object value = pairs.getValue();
                // Turns every value into a string, with null becoming "". Each link therefore
                // holds only text.
                hash.put(pairs.getKey().toString(), (value != null) ? value.toString() : "");
            }
        } catch (Exception e) {
            CustomLogUtil.logException("CustomLogLinkModuleCreatorInternal.convertPageDataToHashMap", e);
        }
        return hash;
    }

    private boolean addInternalLink(String elementId, CustomLogPageData pageData) {
        try {
            if (!CustomLogUtil.isNotEmpty(elementId)) return false;
            // save basic page data
            CustomLogPageData data = new CustomLogPageData();
            if (pageData != null) {
                data.putAll(pageData.get());
            }
            // link object id
            data._put("_cl_link", elementId);
            // create a link
            JsonParams logBase = new JsonParams();
            logBase.putAll(convertToHashMap(data));
            links.add(logBase);
            return true;
        } catch (Exception e) {
            CustomLogUtil.logException("CustomLogLinkModuleCreatorInternal.addInternalLinks", e);
            return false;
        }
    }

    private boolean setInternalModule(String moduleName, CustomLogPageData pageData) {
        try {
            if (!CustomLogUtil.isNotEmpty(moduleName)) return false;
            if (pageData != null) {
                // Stored unvalidated as a nested object, and rendered later as a nested JSON
                // object. Setting a module again replaces the name, but earlier params stay unless
                // they are replaced.
                module.put("params", pageData);
            }
            module._put("_cl_module", moduleName);
            return true;
        } catch (Exception e) {
            CustomLogUtil.logException("CustomLogLinkModuleCreatorInternal.setInternalMod", e);
            return false;
        }
    }

    public JsonParams build() {
        module._put("links", links);
        return module;
    }

    LinkModuleCreator() {
        module = new JsonParams();
        links = new LinkDataList();
    }

    public boolean setModule(String moduleName) {
        return setInternalModule(moduleName, null);
    }

    public boolean setModuleData(String moduleName, CustomLogPageData pageData) {
        return setInternalModule(moduleName, pageData);
    }

    public boolean addLink(String elementId, CustomLogPageData pageData) {
        return addInternalLink(elementId, pageData);
    }

}
