// Stand-in for the Efunfun platform SDK: a game server of the list.
package com.efunfun.efunfunplatformbasesdk.dto;

/**
 * Server id, name, address, port and status, all set by the constructor.
 */
public class EfunfunServerInfo {
    private final String serverid;
    private final String name;
    private final String address;
    private final int port;
    private final int status;

    public EfunfunServerInfo(String serverid, String name, String address, int port, int status) {
        this.serverid = serverid;
        this.name = name;
        this.address = address;
        this.port = port;
        this.status = status;
    }

    public String getServerid() { return serverid; }

    public String getName() { return name; }

    public String getAddress() { return address; }

    public int getPort() { return port; }

    public int getStatus() { return status; }
}
