/*
 * Holds the user id that AgentUtil.getUserInfo copies into UserInfo.
 */
package dorsafen.insight.agent.utils;

public class UserInfoHolder implements IJSONSerializable { 
	
	protected String userId;
	
	public String getUserId() {
		return userId;
	}
}
