package lac.cnet.sddl.topics;

import java.io.Serializable;

/**
 * Stand-in for the data-distribution layer's topic type: the messages a gateway could not deliver
 * to a node.
 */
public class UnsentMessageTopic implements Serializable {

	public long mostSignificantBitsGatewayId;
	public long leastSignificantBitsGatewayId;
	public long mostSignificantBitsVehicleId;
	public long leastSignificantBitsVehicleId;
	public MessageStructureTopic[] unsentMessages;

}
