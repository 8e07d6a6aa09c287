package dorlaren.android.ontime.neride.shared;

/**
 * One client of the company at one of its locations. Only visible clients are offered to riders.
 */
public class ClientLocation {

	private Long clientID;
	private String clientName;
	private Long companyLocationId;
	private boolean visible;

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

	public Long getCompanyLocationId() {
		return companyLocationId;
	}

	public void setCompanyLocationId(Long companyLocationId) {
		this.companyLocationId = companyLocationId;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
