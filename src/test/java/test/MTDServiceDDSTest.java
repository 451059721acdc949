/*
 * Runs MTDService with one DDSLayer acting as the gateways on domain 0, and collects every
 * PrivateMessageTopic in a list through this class's onNewData. After each write it checks the
 * list. A batch from the gateway the node is connected to must yield nothing, and so must a
 * disconnect report from gateway 2. A connect report from gateway 2 must yield both buffered
 * messages, in batch order, addressed to NODE_ID through gateway 2.
 */
package test;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

import junit.framework.TestCase;

import lac.cnet.mtd.components.MTDService;
import lac.cnet.sddl.topics.ConnectionReportTopic;
import lac.cnet.sddl.topics.MessageStructureTopic;
import lac.cnet.sddl.topics.PrivateMessageTopic;
import lac.cnet.sddl.topics.UnsentMessageTopic;
import lac.cnet.sddl.udi.core.DDSLayer;
import lac.cnet.sddl.udi.core.UniversalDDSLayerFactory;
import lac.cnet.sddl.udi.core.listener.UDIDataReaderListener;

import org.junit.Test;

/**
 * Plays the gateways over DDS only, so samples reach MTDService through MTDServiceListener and the
 * "connected = 1" filter.
 */
public class MTDServiceDDSTest extends TestCase implements UDIDataReaderListener<Object> {

	/**
	 * Used in every sample so that the reports and the batch all name the same node, UUID(10, 11).
	 */
	private static final UUID NODE_ID = new UUID(10, 11);

	/**
	 * Filled on the writer's thread by onNewData, so it is already up to date when writeTopic
	 * returns.
	 */
	LinkedList<PrivateMessageTopic> privateMessageTopicReceivedFromMTDService = new LinkedList<PrivateMessageTopic>();

	@Test
	public void testBufferedMessagesReachTheGatewayANodeConnectsTo() {
		// Must run before any write, since writes reach only readers already registered.
		new MTDService();

		DDSLayer gateways = UniversalDDSLayerFactory.getInstance(UniversalDDSLayerFactory.SupportedDDSVendors.CoreDX);
		gateways.createParticipant(0);
		gateways.createPublisher();
		gateways.createSubscriber();
		gateways.createDataWriter(gateways.createTopic(UnsentMessageTopic.class.getCanonicalName(), UnsentMessageTopic.class.getSimpleName()));
		gateways.createDataWriter(gateways.createTopic(ConnectionReportTopic.class.getCanonicalName(), ConnectionReportTopic.class.getSimpleName()));
		// This test instance is the reader, so every private message lands in the list above.
		gateways.createDataReader(gateways.createTopic(PrivateMessageTopic.class.getCanonicalName(), PrivateMessageTopic.class.getSimpleName()), this);

		// The in-process domain delivers on the writer's thread, so each check follows its write.
		gateways.writeTopic(ConnectionReportTopic.class.getSimpleName(), connectionReport(1, true));
		UnsentMessageTopic unsentMessageTopic = new UnsentMessageTopic();
		unsentMessageTopic.mostSignificantBitsGatewayId = 1;
		// Gateway 1 is UUID(1, -1), the same ID that connectionReport(1, ...) produces, so the
		// batch comes from the gateway the node last reported.
		unsentMessageTopic.leastSignificantBitsGatewayId = -1;
		unsentMessageTopic.mostSignificantBitsVehicleId = NODE_ID.getMostSignificantBits();
		unsentMessageTopic.leastSignificantBitsVehicleId = NODE_ID.getLeastSignificantBits();
		unsentMessageTopic.unsentMessages = new MessageStructureTopic[] { new MessageStructureTopic(new byte[] {1}), new MessageStructureTopic(new byte[] {2}) };
		gateways.writeTopic(UnsentMessageTopic.class.getSimpleName(), unsentMessageTopic);
		assertTrue("A batch from the known gateway was sent", privateMessageTopicReceivedFromMTDService.isEmpty());

		gateways.writeTopic(ConnectionReportTopic.class.getSimpleName(), connectionReport(2, false));
		// The report carries connected = false, which a filter comparing it as 1 rejects, because
		// booleans compare as 1 or 0.
		assertTrue("A disconnection report reached MTDService", privateMessageTopicReceivedFromMTDService.isEmpty());

		gateways.writeTopic(ConnectionReportTopic.class.getSimpleName(), connectionReport(2, true));
		// Exactly two messages, one for each buffered message, with none repeated.
		assertEquals("Wrong number of messages received", 2, privateMessageTopicReceivedFromMTDService.size());
		for(int i = 0; i < 2; i++) {
			PrivateMessageTopic message = privateMessageTopicReceivedFromMTDService.get(i);
			// At i = 0 the message must be {1} and at i = 1 it must be {2}, so delivery keeps
			// batch order.
			assertTrue("Corrupted message received", Arrays.equals(new byte[] {(byte) (i + 1)}, message.message));
			// connectionReport(2, true) set the high half to 2 and the low half to -2.
			assertEquals(new UUID(2, -2), new UUID(message.mostSignificantBitsGatewayId, message.leastSignificantBitsGatewayId));
			assertEquals(NODE_ID, new UUID(message.mostSignificantBitsVehicleId, message.leastSignificantBitsVehicleId));
		}
	}

	private static ConnectionReportTopic connectionReport(long gatewayId, boolean connected) {
		ConnectionReportTopic connectionReport = new ConnectionReportTopic();
		connectionReport.mostSignificantBitsGatewayId = gatewayId;
		// Negating gives each gateway a distinct low half, so gatewayId 2 yields UUID(2, -2).
		connectionReport.leastSignificantBitsGatewayId = -gatewayId;
		connectionReport.mostSignificantBitsVehicleId = NODE_ID.getMostSignificantBits();
		connectionReport.leastSignificantBitsVehicleId = NODE_ID.getLeastSignificantBits();
		connectionReport.connected = connected;
		return connectionReport;
	}

	@Override
	public void onNewData(Object obj) {
		// The cast holds because this listener is registered only on the PrivateMessageTopic
		// topic.
		privateMessageTopicReceivedFromMTDService.add((PrivateMessageTopic) obj);
	}

}
