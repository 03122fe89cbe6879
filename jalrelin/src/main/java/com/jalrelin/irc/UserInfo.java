package com.jalrelin.irc;

/**
 * What is known of one IRC user: nick, user id, host, server and real name.
 */
public final class UserInfo {
    private String nickName;
    private String userId;
    private String host;
    private String server;
    private String realName;

    public UserInfo(String userId, String realName, String nick) {
	this.userId = userId;
	this.realName = realName;
	this.nickName = nick;
    }

    /**
     * Takes a host mask such as "nick!user@host".
     */
    public UserInfo(String hostMask) {
	setHostMask(hostMask);
    }

    public String getNickName() {
	return nickName;
    }

    public void setNick(String nick) {
	nickName = nick;
    }

    public String getUserId() {
	return userId;
    }

    public String getHost() {
	return host;
    }

    public void setHost(String host) {
	this.host = host;
    }

    public String getServer() {
	return server;
    }

    public String getRealName() {
	return realName;
    }

    public String getHostMask() {
	return nickName + '!' + userId + '@' + host;
    }

    /**
     * Takes the parts of "nick!user@host".
     */
    public void setHostMask(String hostMask) {
	int bang = hostMask.indexOf('!');
	int at = hostMask.lastIndexOf('@');
	nickName = hostMask.substring(0, bang);
	userId = hostMask.substring(bang + 1, at);
	host = hostMask.substring(at + 1);
    }

    public String toString() {
	return nickName;
    }
}
