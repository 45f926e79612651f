/*
 * Plain holder for an IP address string and integer port used to open a connection.
 */
package com.mivetec.es.communicate.framework.model;

/**
 * 
 * 快速连接 IP和PORT
 */
public class AgileIPE {
	private String ip;
	private int port;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

}
