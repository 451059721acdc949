/*
 * Starts MTDService, then acts as the gateways on DDS domain 0 through a new DDSLayer, which
 * shares the domain's readers with any other layer in this JVM. It registers writers for
 * unsent-message batches and connection reports, plus a reader that prints each private message.
 * It then writes, in this order, a connect report from gateway 1, a batch of two messages for node
 * 10 from gateway 1, and a disconnect then a connect report from gateway 2. Each write is handed
 * to the matching readers on this thread before writeTopic returns.
 */
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import lac.cnet.mtd.components.MTDService;
import lac.cnet.sddl.topics.ConnectionReportTopic;
import lac.cnet.sddl.topics.MessageStructureTopic;
import lac.cnet.sddl.topics.PrivateMessageTopic;
import lac.cnet.sddl.topics.UnsentMessageTopic;
import lac.cnet.sddl.udi.core.DDSLayer;
import lac.cnet.sddl.udi.core.UniversalDDSLayerFactory;
import lac.cnet.sddl.udi.core.listener.UDIDataReaderListener;

/**
 * Starts MTDService and plays the gateways over DDS domain 0: a node leaves gateway 1 with two
 * messages undelivered, and they reach it through gateway 2.
 */
public class MTDServiceExample {

	public static void main(String[] args) {
		// Constructed first so that any readers it registers are already in the domain list,
		// because a write reaches only readers present at that moment.
		new MTDService();

		DDSLayer gateways = UniversalDDSLayerFactory.getInstance(UniversalDDSLayerFactory.SupportedDDSVendors.CoreDX);
		gateways.createParticipant(0);
		gateways.createPublisher();
		gateways.createSubscriber();
		// writeTopic throws IllegalStateException for a topic name with no data writer on this
		// layer, and it looks topics up by the simple name given here.
		gateways.createDataWriter(gateways.createTopic(UnsentMessageTopic.class.getCanonicalName(), UnsentMessageTopic.class.getSimpleName()));
		gateways.createDataWriter(gateways.createTopic(ConnectionReportTopic.class.getCanonicalName(), ConnectionReportTopic.class.getSimpleName()));
		Object privateMessageTopic = gateways.createTopic(PrivateMessageTopic.class.getCanonicalName(), PrivateMessageTopic.class.getSimpleName());
		gateways.createDataReader(privateMessageTopic, new UDIDataReaderListener<Object>() {
			@Override
			public void onNewData(Object obj) {
				PrivateMessageTopic message = (PrivateMessageTopic) obj;
				// Each ID travels as two longs, so the UUID is rebuilt from the high and low
				// halves.
				System.out.println("To node " + new UUID(message.mostSignificantBitsVehicleId, message.leastSignificantBitsVehicleId)
						+ " through gateway " + new UUID(message.mostSignificantBitsGatewayId, message.leastSignificantBitsGatewayId)
						+ ": " + new String(message.message, StandardCharsets.UTF_8));
			}
		});

		// Only the low halves are set, so gateway 1 is UUID(0, 1) and the node is UUID(0, 10).
		gateways.writeTopic(ConnectionReportTopic.class.getSimpleName(), connectionReport(1, true));

		UnsentMessageTopic unsentMessages = new UnsentMessageTopic();
		unsentMessages.leastSignificantBitsGatewayId = 1;
		unsentMessages.leastSignificantBitsVehicleId = 10;
		unsentMessages.unsentMessages = new MessageStructureTopic[] {
				new MessageStructureTopic("Turn left at the next junction".getBytes(StandardCharsets.UTF_8)),
				new MessageStructureTopic("Road closed ahead".getBytes(StandardCharsets.UTF_8)) };
		// Readers get a serialized copy, so reusing this object later would not change what they
		// hold.
		gateways.writeTopic(UnsentMessageTopic.class.getSimpleName(), unsentMessages);

		// A disconnection report is filtered out before it reaches MTDService.
		gateways.writeTopic(ConnectionReportTopic.class.getSimpleName(), connectionReport(2, false));
		// The expected result is two printed lines for node UUID(0, 10) through gateway UUID(0,
		// 2).
		gateways.writeTopic(ConnectionReportTopic.class.getSimpleName(), connectionReport(2, true));
	}

	/**
	 * The high halves stay at their default of 0.
	 */
	private static ConnectionReportTopic connectionReport(long gatewayId, boolean connected) {
		ConnectionReportTopic connectionReport = new ConnectionReportTopic();
		connectionReport.leastSignificantBitsGatewayId = gatewayId;
		connectionReport.leastSignificantBitsVehicleId = 10;
		connectionReport.connected = connected;
		return connectionReport;
	}

}
