package dorlaren.android.ontime.trinityshuttleontime.shared;

/**
 * A client location that riders can pick: its id and name.
 */
public class ClientLocation {
	private Long clientID;
	private String clientName;

	public Long getClientID() {
		return clientID;
	}
	public void setClientID(Long clientID) {
		this.clientID = clientID;
	}
	public String getClientName() {
		return clientName;
	}
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
}
