package lac.cnet.sddl.topics;

import java.io.Serializable;

/**
 * Stand-in for the data-distribution layer's topic type: one message addressed to a node through a
 * gateway.
 */
public class PrivateMessageTopic implements Serializable {

	public long mostSignificantBitsGatewayId;
	public long leastSignificantBitsGatewayId;
	public long mostSignificantBitsVehicleId;
	public long leastSignificantBitsVehicleId;
	public byte[] message;

}
