package app.speedtest;

/**
 * Class for storing basic server information.
 */

public class ServerInfo2
{
    String ip = null;
    String name = null;
    String type = null;
    String hostname = null;

    public ServerInfo2() { }

    /**
     * Get server hostname.
     * @return Server hostname.
     */
    public String getHostname() { return hostname; }

    /**
     * Get server IP.
     * @return  Server IP.
     */
    public String getIp() { return ip; }

    /**
     * Get service type.
     * @return  Service type.
     */
    public String getType() { return type; }

    /**
     * Set service hostname.
     * @param hostname Server hostname.
     */
    public void setHostname(String hostname) { this.hostname = hostname; }

    /**
     * Set server IP.
     * @param ip Server IP.
     */
    public void setIp(String ip) { this.ip = ip; }

    /**
     * Set service type.
     * @param type Service type.
     */
    public void setType(String type) { this.type = type; }

    /**
     * Set service name.
     * @param name Service name.
     */
    public void setName(String name) { this.name = name; }

}
