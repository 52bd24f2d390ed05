package com.g1.dcg.message;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Message bean
 */
public  class Message {
	
	private static final long serialVersionUID = 4975094468432677371L;

	private final String version="v2";

	public static final String CONTEXT_ACCOUNT_ID = "account.id";

	public static final String CONTEXT_ACCOUNT_PASSWORD = "account.password";
	
	public static final String CONTEXT_SERVICE_NAME = "service.name";
	
	public static final String CONTEXT_REQUEST_ID = "request.id";
	
	public static final String CONTEXT_CLIENT_IP = "client.ip";
	
	public static final String CONTEXT_TIMESTAMP = "context.timestamp";
	
	public static final String CONTEXT_STATUS_CONVERT = "g1.client.status.convert";
	
	public static final String HIDDEN_PASSWORD = "***********"; 
	
	/** Options Map. */
	private Map options=new HashMap();
	
	/** Context Map. */
	private Map context=new HashMap();
	
	
	/** Message Error. */	
	private String error;
	
	/** Data Table for message */
	private DataTable dataTable=new DataTable();

	/** Default constructor */
	public Message(){
		
	}
	
	/**
	 * Version of Data Command Gateway currently being used
	 * @return version
	 */	
	public String getVersion(){
		return version;
	}
	
	/** Retrieve context data */
	public String getContext(String name){
		return (String)context.get(name);
	}
	
	/** Retrieve context data. */
	public String getContext(String name, String defValue){
		String value=getContext(name);
		return (value==null) ? defValue : value;
	}
	
	/**  Set context data.
	 * @param name	Name of parameter
	 * @param value Value of parameter
	 */
	public void putContext(String name, String value){
		context.put(name, value);
	}
	
	/**
	 * Retrieve the context Map
	 * @return unmodifiable view of the context
	 */
	public Map getContext(){
		return Collections.unmodifiableMap(context);
	}

	/**
	 * Loads the context parameters into this message.
	 * 
	 * @param map
	 */
	public void putContext(Map map){
		context.putAll(map);
	}
	
	/**
	 * Sets the context of this message to the specified values
	 * 
	 * @param map
	 */
	public void setContext(Map map){
		context.clear();
		context.putAll(map);
	}

	/** Retrieve request parameter options. */
	public String getOption(String name){
		return (String)options.get(name);
	}

	/** Retrieve request parameter options. */
	public String getOption(String name, String defValue){
		String value=getOption(name);
		return (value==null) ? defValue : value;
	}
	
	/**
	 * Retrieve the options Map
	 * @return unmodifiable view of the options
	 */
	public Map getOptions(){
		return Collections.unmodifiableMap(options);
	}
		
	/** Set options data. */
	public void putOption(String name, String value){
		options.put(name, value);
	}

	/** Load options data. */
	public void putOptions(Map map){
		options.putAll(map);
	}
	
	public void setOptions(Map map){
		options.clear();
		options.putAll(map);
	}
	
	/** 
	 * If an error exists in process the error string is returned.
	 * NULL is returned if no error has occured.
	 * @return Error, if occured
	 */
	public String getError(){
		return error;
	}
	
	/** Set error. */
	public void setError(String error){
		this.error=error;
	}
	
	/** Retrieve DataTable. */
	public DataTable getDataTable(){
		return dataTable;
	}
	
	/** Set DataTable. */
	public void setDataTable(DataTable dataTable){
		this.dataTable=dataTable;
	}
	

	/**
	 * Message representation as a String value.
	 */
	public String toString(){
		StringWriter sw=new StringWriter();
		PrintWriter pw=new PrintWriter(sw);

		pw.println();

		pw.print("  PropertySet - Context: ");
		Iterator iterator=context.entrySet().iterator();
		pw.print("  {");
		boolean first=true;
		while (iterator.hasNext()) {
			Map.Entry entry=(Map.Entry)iterator.next();
			if (!first){
				pw.print(", ");
			}else{
				first=false;
			}
			String name=(String)entry.getKey();
			String value=(String)entry.getValue();
			
			// Replace password in output with hidden characters.
			pw.print(name + "=" + (CONTEXT_ACCOUNT_PASSWORD.equals(name) ? HIDDEN_PASSWORD : value));
		}
		pw.println("}  ");

		pw.print("  PropertySet - Options: ");
		pw.println("  "+options);
		pw.print("  Error: ");
		pw.println(error);
		
		pw.println("  DataTable: ");
		pw.println(dataTable);
		return sw.toString();
	}
}
