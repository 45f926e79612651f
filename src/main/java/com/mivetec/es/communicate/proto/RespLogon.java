/*
 * Decodes the logon response body. The fields are read in a fixed order: bodyLen, the failure
 * cause string, the group-relation byte, the logon result int, the p2p byte and the useAsP2PServer
 * byte. The header is not read here and is attached with setHeader.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class RespLogon implements RespRecord{
	private String failureCause;
	private Header header;
	private int bodyLen;
	private byte groupRelationEnabled;
	private byte p2p;
	private byte useAsP2PServer;
	/**
	 * Stays 1 until deserialize overwrites it with the value read from the buffer.
	 */
	private int logonResult = 1;

	@Override
	public void deserialize(ByteBuf buf) throws IOException {
		// The read order must match the sender's write order exactly; reordering these reads
		// shifts every later field.
		this.bodyLen = buf.readInt();

		this.failureCause = SerializeUtils.readStrIntLen(buf);
		
		this.groupRelationEnabled=buf.readByte();
		
		this.logonResult= buf.readInt();
		
		this.p2p = buf.readByte();
		
		this.useAsP2PServer = buf.readByte();
	}

	public int getBodyLen() {
		return bodyLen;
	}

	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
	}

	public String getFailureCause() {
		return failureCause;
	}

	public void setFailureCause(String failureCause) {
		this.failureCause = failureCause;
	}

	public byte getGroupRelationEnabled() {
		return groupRelationEnabled;
	}

	public void setGroupRelationEnabled(byte groupRelationEnabled) {
		this.groupRelationEnabled = groupRelationEnabled;
	}

	public int getLogonResult() {
		return logonResult;
	}

	public void setLogonResult(int logonResult) {
		this.logonResult = logonResult;
	}

	public byte getP2p() {
		return p2p;
	}

	public void setP2p(byte p2p) {
		this.p2p = p2p;
	}

	public byte getUseAsP2PServer() {
		return useAsP2PServer;
	}

	public void setUseAsP2PServer(byte useAsP2PServer) {
		this.useAsP2PServer = useAsP2PServer;
	}

	@Override
	public Header getHeader() {
		return this.header;
	}

	@Override
	public void setHeader(Header header) {
		this.header = header;
	}
}
