/*
 * Configuration entry describing a network request, filled from plist keys and exposed through
 * NetworkRequest; the file parameter map also serves as the extended parameters.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;
import com.prinorix.network.request.RequestModifyHelper;

import java.util.Map;

public final class Request extends BaseConfigEntity implements NetworkRequest{

	@PListField("title")
	private String title;

	@PListField("type")
	private String type;

	@PListField("endpoint")
	private String endpoint;

	@PListField("method")
	private String method;

	@PListField(mapOf = String.class, value = "parameters")
	private Map<String, String> parameters;

	@PListField(mapOf = String.class, value = "file_parameters")
	private Map<String, String> fileParameters;

	@PListField("style")
	private String style;

	@PListField("authenticated")
	private Boolean authenticated;

	@PListField("local_store")
	private Boolean localStore;

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	@Override
	public String getEndpoint() {
		return endpoint;
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public Map<String, String> getParameters() {
		// Runs RequestModifyHelper.processParameters on the stored map on every call, then returns
		// that same map; a null map is returned as null without processing.
		if (parameters != null) {
			RequestModifyHelper.processParameters(parameters);
		}
		return parameters;
	}

	@Override
	public Map<String, String> getExtendedParameters() {
		// Returns the same map as getFileParameters.
		return fileParameters;
	}

	public Map<String, String> getFileParameters() {
		return fileParameters;
	}

	public String getStyle() {
		return style;
	}

	public Boolean getAuthenticated() {
		return authenticated;
	}

	public Boolean getLocalStore() {
		return localStore;
	}

	/**
	 * Reports every Request as valid, with no checks on endpoint or method.
	 */
	@Override
	public boolean isValid() {
		return true;
	}
}
