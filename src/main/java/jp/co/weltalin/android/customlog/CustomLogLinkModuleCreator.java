package jp.co.weltalin.android.customlog;

/**
 * Builds a module entry (CustomLogMap) holding the module name and its links.<br>
 * <br>
 * Set the module with setModule and add the links with addLinks.<br>
 * The result is obtained with the get method.<br>
 */
public class CustomLogLinkModuleCreator {
    /**
     * Module data that is being built.<br>
     */
    private CustomLogMap customLogMap = new CustomLogMap();
    /**
     * List which is internally used to hold the link information.
     */
    private CustomLogList<CustomLogMap> customLogList = new CustomLogList<CustomLogMap>();

    /**
     * Constructor.
     */
    public CustomLogLinkModuleCreator() {
    }

    /**
     * Constructor setting the module.
     * 
     * @param module Name of module
     */
    public CustomLogLinkModuleCreator(String module) {
        setModule(module);
    }

    /**
     * Constructor setting the module with parameters.
     * 
     * @param module Name of module
     * @param params Parameters of the module
     */
    public CustomLogLinkModuleCreator(String module, CustomLogMap params) {
        setModule(module, params);
    }

    /**
     * Add information of the link.<br>
     * Empty link names are ignored.<br>
     * <strong>%</strong> Example of setting information link<br>
     * <pre class="prettyprint"> creator.addLinks("Related article 1")
     *                     .addLinks("Related article 2")
     *                     .addLinks("Related article 3");</pre>
     * <br>
     * 
     * @param append (String) Link information
     * @return Return own
     */
    public CustomLogLinkModuleCreator addLinks(String append) {
        // Failures in this builder are logged and swallowed, so a call chain keeps going and never
        // throws.
        try {
            // A link whose name fails isNotEmpty is skipped and no entry is added.
            if (!CustomLogUtil.isNotEmpty(append)) {
                return this;
            }
    
            // This local hides the field. Each link gets its own map, so link entries never mix
            // with the module data.
            CustomLogMap customLogMap = new CustomLogMap();
            customLogMap.put("name", append);
    
            customLogList.add(customLogMap);
        } catch (Throwable th) {
            CustomLogUtil.logException("CustomLogLinkModuleCreator.addLinks", th);
        }

        return this;
    }

    /**
     * Add information of the link.<br>
     * Position is registered in the parameters of the link.<br>
     * 
     * @param append (String) Link information
     * @param position Position in which the link exists.
     * @return Return own
     */
    public CustomLogLinkModuleCreator addLinks(String append, String position) {
        try {
            if (!CustomLogUtil.isNotEmpty(append)) {
                return this;
            }
    
            CustomLogMap customLogMap = new CustomLogMap();
            customLogMap.put("name", append);
            // Without a non-empty position the entry holds only "name" and no "params" key.
            if (CustomLogUtil.isNotEmpty(position)) {
                CustomLogMap params = new CustomLogMap();
                params.put("_cl_position", position);
                customLogMap.put("params", params);
            }

            customLogList.add(customLogMap);
        } catch (Throwable th) {
            CustomLogUtil.logException("CustomLogLinkModuleCreator.addLinks", th);
        }

        return this;
    }

    /**
     * Add information of the link.<br>
     * You can describe the nested structure in the parameters of the link.<br>
     * 
     * @param append (String) Link information
     * @param params Parameters you want to add to the link information
     * @return Return own
     */
    public CustomLogLinkModuleCreator addLinks(String append, CustomLogMap params) {
        try {
            if (!CustomLogUtil.isNotEmpty(append)) {
                return this;
            }
    
            CustomLogMap customLogMap = new CustomLogMap();
            customLogMap.put("name", append);
            // A null params leaves the entry with only "name".
            if (params != null) {
                customLogMap.put("params", params);
            }

            customLogList.add(customLogMap);
        } catch (Throwable th) {
            CustomLogUtil.logException("CustomLogLinkModuleCreator.addLinks", th);
        }

        return this;
    }

    /**
     * Add information of the link.<br>
     * You can describe the nested structure in the parameters of the link.<br>
     * Position is registered in the parameters of the link.<br>
     * 
     * @param append (String) Link information
     * @param position Position in which the link exists.
     * @param params Parameters you want to add to the link information
     * @return Return own
     */
    public CustomLogLinkModuleCreator addLinks(String append, String position, CustomLogMap params) {
        try {
            if (!CustomLogUtil.isNotEmpty(append)) {
                return this;
            }
    
            CustomLogMap customLogMap = new CustomLogMap();
            customLogMap.put("name", append);
            // Unlike the two-argument overload, this one always writes "params", even an empty
            // map. _cl_position is put into the caller's own map object, so the caller sees that
            // key afterwards.
            if (params == null) {
                params = new CustomLogMap();
            }
            if (CustomLogUtil.isNotEmpty(position)) {
                params.put("_cl_position", position);
            }
            customLogMap.put("params", params);

            customLogList.add(customLogMap);
        } catch (Throwable th) {
            CustomLogUtil.logException("CustomLogLinkModuleCreator.addLinks", th);
        }

        return this;
    }
    /**
     * Set the module.<br>
     * 
     * @param module (String) Module information
     * @return Return own
     */
    public CustomLogLinkModuleCreator setModule(String module) {
        try {
            if (!CustomLogUtil.isNotEmpty(module)) {
                return this;
            }

            customLogMap.put("_cl_module", module);
        } catch (Throwable th) {
            CustomLogUtil.logException("CustomLogLinkModuleCreator.setModule", th);
        }

        return this;
    }

    /**
     * Set the module.<br>
     * You can describe the nested structure in the parameters of the module.<br>
     * 
     * @param module (String) Module information
     * @param params Parameters you want to add to the module
     * @return Return own
     */
    public CustomLogLinkModuleCreator setModule(String module, CustomLogMap params) {
        try {
            if (!CustomLogUtil.isNotEmpty(module)) {
                return this;
            }

            // "_cl_module" takes two shapes: a plain string when params is null, otherwise a
            // nested map of name and params. Readers of the data must handle both.
            if (params == null) {
                customLogMap.put("_cl_module", module);
            } else {
                // This local hides the field, which is why the next lines use this.customLogMap
                // for the module data.
                CustomLogMap customLogMap = new CustomLogMap();
                customLogMap.put("name", module);
                customLogMap.put("params", params);
                this.customLogMap.put("_cl_module", customLogMap);
            }
        } catch (Throwable th) {
            CustomLogUtil.logException("CustomLogLinkModuleCreator.setModule", th);
        }

        return this;
    }

    /**
     * Get the module data that you have registered, with the links set.<br>
     * 
     * @return (CustomLogMap) module data
     */
    public CustomLogMap get() {
        try {
            // "links" is attached only here, so the builder's map has no links key until get is
            // called. The builder's own map is returned, not a new one, so later setModule calls
            // change the returned object.
            customLogMap.put("links", customLogList);
        } catch (Throwable th) {
            CustomLogUtil.logException("CustomLogLinkModuleCreator.get", th);
        }
        return customLogMap;
    }
}
