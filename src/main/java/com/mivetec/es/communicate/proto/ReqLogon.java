/*
 * Builds the logon request. The body holds three length-prefixed UTF-8 strings in the order login
 * name, password, system token, preceded by their total size. serialize first normalises blank
 * fields, then sizes and writes the body, stores 4 + bodyLen in the header, and appends the body
 * after the serialized header. The constructor sets the header fields, and the getters and setters
 * act only on the stored values.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.utils.BufferUtils;
import com.mivetec.es.communicate.utils.SerializeUtils;
import com.mivetec.es.communicate.utils.StringUtils;

import io.netty.buffer.ByteBuf;

public class ReqLogon implements ReqRecord {

	private Header header;
	private String password;
	private String loginName;
	private String systemToken;

	public ReqLogon(byte protocolVersion,
			int messageID,String senderUserID,
			String loginName, String systemToken, String password) {
		this.header = new Header(protocolVersion);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken((byte) 0xFF);
		this.header.setUserID(senderUserID);
		this.header.setDestUserID("_0");
		this.header.setMessageID(messageID);
		this.header.setMessageType(MessageType.REQ_OR_RESP_LOGON.getType());
		this.password = password;
		this.loginName = loginName;
		this.systemToken = systemToken;
	}

	@Override
	public ByteBuf serialize() throws Exception {
		// Blank values, as judged by StringUtils.isBlank, are replaced with "" and the fields
		// themselves are overwritten. After serialize, getPassword and getSystemToken return ""
		// for any value that was blank.
		if (StringUtils.isBlank(this.password)){
			this.password = "";
		}
		if (StringUtils.isBlank(this.systemToken)){
			this.systemToken = "";
		}
		if (StringUtils.isBlank(this.loginName)){
			this.loginName = "";
		}
		
		byte[] passwordBuf = password.getBytes("utf-8");
		byte[] systemTokenBuf = systemToken.getBytes("utf-8");
		byte[] loginNameBuf = loginName.getBytes("utf-8");
		ByteBuf body = BufferUtils.newBuffer();
		
		// One 4-byte prefix per string plus its bytes. For loginName "ab", password "xyz" and
		// token "t": 4+2+4+3+4+1 = 18, and the header gets 22.
		int bodyLen = 4 +loginNameBuf.length +4
						+ passwordBuf.length+4 + systemTokenBuf.length;		
		
		body.writeInt(bodyLen);
		
		// The write order must match the order in which the receiver reads the three strings;
		// swapping the calls changes the meaning of the fields.
		SerializeUtils.writeDataWithIntLen(body, loginNameBuf); 
		
		SerializeUtils.writeDataWithIntLen(body, passwordBuf);
		
		SerializeUtils.writeDataWithIntLen(body, systemTokenBuf);
		
		this.header.setMessageBodyLen(4 + bodyLen);
		
		ByteBuf buf  = this.header.serialize();
		
		buf.writeBytes(body);
		return buf;
	}

	@Override
	public Header getHeader() {
		return this.header;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSystemToken() {
		return systemToken;
	}

	public void setSystemToken(String systemToken) {
		this.systemToken = systemToken;
	}
	
	
}
