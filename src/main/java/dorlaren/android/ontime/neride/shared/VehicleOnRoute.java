/*
 * Holds one row of the vehicle list. MainActivity finds the row's route by routeId among the
 * loaded routes for its name and colour, and shows assetName, nextStopName and nextStopTime in the
 * vehicle info dialog.
 */
package dorlaren.android.ontime.neride.shared;

/**
 * A vehicle on one of the chosen routes, with the next stop it serves.
 */
public class VehicleOnRoute {

	private String assetName;
	private Integer routeId;
	private String nextStopName;
	private String nextStopTime;

	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public Integer getRouteId() {
		return routeId;
	}

	public void setRouteId(Integer routeId) {
		this.routeId = routeId;
	}

	public String getNextStopName() {
		return nextStopName;
	}

	public void setNextStopName(String nextStopName) {
		this.nextStopName = nextStopName;
	}

	public String getNextStopTime() {
		return nextStopTime;
	}

	public void setNextStopTime(String nextStopTime) {
		this.nextStopTime = nextStopTime;
	}
}
