/*
 * Wraps a request with a mutable copy of its parameters so that parameters can be added or removed
 * before the request is passed on. The constructor copies every name with its values.
 * getParameter, getParameterValues and getParameterMap then read only that copy.
 */
package com.teltatec.cdr.par.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RequestParameterWrapper extends HttpServletRequestWrapper {
	private Map<String, List<String>> parameters = new HashMap<>();
	
	public RequestParameterWrapper(HttpServletRequest request) {
		super(request);
		
		if (request.getParameterNames() != null) {
			Enumeration<String> parameterNames = request.getParameterNames();
			
			while (parameterNames.hasMoreElements()) {
				String parameterName = parameterNames.nextElement();
				// Each name gets a fresh ArrayList so that later additions never write into the
				// container's arrays.
				parameters.put(parameterName, new ArrayList<>(Arrays.asList(request.getParameterValues(parameterName))));
			}
		}
	 }
	
	public void addParameter(String name, String value){
		List<String> parameterValues = null;
		if(parameters.containsKey(name)) {
			parameterValues = parameters.get(name);
		}
		
		if(parameterValues == null) {
			parameterValues = new ArrayList<String>();
		}
		
		// A duplicate value for the same name is ignored, so adding x twice leaves a single x.
		if(!parameterValues.contains(value)) {
			parameterValues.add(value);
		}
		
		parameters.put(name, parameterValues);
	}
	
	public void removeParameter(String name) {
		parameters.remove(name);
	}
	
	@Override
	public String getParameter(String name) {
		
		String parameterValue = null;
		// Returns the first value, or null when the name is absent or its list is empty.
		if(parameters.containsKey(name) && parameters.get(name).size() > 0) {
			parameterValue = parameters.get(name).get(0);
		}
		
		return parameterValue;
	}
	
	@Override
	 public Enumeration<String> getParameterNames() {
		 // Names from the wrapped request are listed along with the copy's keys. A name in both
		 // appears twice, and a removed name is still listed.
		 List<String> names = Collections.list(super.getParameterNames());
		 for (String name: parameters.keySet()) {
			 names.add(name);
		 }
		 return Collections.enumeration(names);
	 }
	
	@Override
	 public Map<String, String[]> getParameterMap() {
		Map<String, String[]> returnMap = new HashMap<String, String[]>();
		
		for(String key : parameters.keySet()) {
			returnMap.put(key, getParameterValues(key));
		}
		return returnMap;
	 }
	
    @Override
    public String[] getParameterValues(String name) {
    	if(parameters.containsKey(name)) {
    		String[] returnValues = new String[parameters.get(name).size()];
    		
    		for(int counter = 0; counter < parameters.get(name).size(); counter++) {
    			returnValues[counter] = parameters.get(name).get(counter);
    		}
    		return returnValues;
    	}
    	
    	// An unknown name gives an empty array rather than null.
    	return new String[0];
    }
}
