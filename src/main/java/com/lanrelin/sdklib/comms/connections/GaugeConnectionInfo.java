/*
 * Address and name pair that each connection receives when it is constructed.
 */
package com.lanrelin.sdklib.comms.connections;

public class GaugeConnectionInfo {
	
	public String Address;
	public String Name;


	public GaugeConnectionInfo(String address, String name) {
		super();
		Address = address;
		Name = name;
	}

	
	

}
