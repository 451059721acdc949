package lac.cnet.sddl.topics;

import java.io.Serializable;

/**
 * Stand-in for the data-distribution layer's topic type: a node connected to, or disconnected from,
 * a gateway.
 */
public class ConnectionReportTopic implements Serializable {

	public long mostSignificantBitsGatewayId;
	public long leastSignificantBitsGatewayId;
	public long mostSignificantBitsVehicleId;
	public long leastSignificantBitsVehicleId;
	public boolean connected;

}
