/*
 * Plain data holder for one service endpoint: a combined URL-and-port string kept beside separate
 * URL and port strings, plus code, id, name and two int fields. Setters only assign. Nothing
 * derives serviceUrlPort from serviceUrl and servicePort, or checks one against the other, so
 * whoever fills the object must keep them in step.
 */
package com.nt.bean;

public class ServiceAddress {

    private String serviceUrlPort;
    private String serviceCode;
    private String serviceUrl;
    private String servicePort;
    private String id;
    private String serviceName;
    /**
     * state and type default to 0 until set; this class gives no meaning to particular values.
     */
    private int state;
    private int type;

    public String getServiceUrlPort() {
        return serviceUrlPort;
    }

    public void setServiceUrlPort(String serviceUrlPort) {
        this.serviceUrlPort = serviceUrlPort;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getServicePort() {
        return servicePort;
    }

    public void setServicePort(String servicePort) {
        this.servicePort = servicePort;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

}
