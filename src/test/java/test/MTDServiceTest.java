/*
 * Drives MTDService through a scripted sequence of connection reports and unsent-message topics by
 * calling its handlers directly, and observes what it publishes by subscribing to
 * PrivateMessageTopic through its own DDS layer. Each step resets the received flag, calls the
 * service, waits a fixed second, then checks whether anything arrived and how many samples came.
 * The steps depend on each other because the service keeps node-to-gateway and pending-message
 * state between calls.
 */
package test;

import java.util.Arrays;
import java.util.LinkedList;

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

public class MTDServiceTest extends TestCase implements UDIDataReaderListener<Object> {
	
	/**
	 * Set by onNewData; each step resets it before acting, so only that step's output counts.
	 */
	boolean dataReceivedFromMTDServiceThroughDDS = false;
	/**
	 * Collects delivered samples for the count checks; cleared only before steps that assert a
	 * count.
	 */
	LinkedList<PrivateMessageTopic> privateMessageTopicReceivedFromMTDService = new LinkedList<PrivateMessageTopic>();
	
	@Test
	public void testReceiveUnsentMessageAndConnectionReport() {
		MTDService mtd = new MTDService();
		
		DDSLayer ddsEntityManager = UniversalDDSLayerFactory.getInstance(UniversalDDSLayerFactory.SupportedDDSVendors.CoreDX);
		prepareDDS(ddsEntityManager);
		
		//Testing if receiving one ConnectionReportTopic won't make MTD send anything
		ConnectionReportTopic connectionReport = new ConnectionReportTopic();
		connectionReport.connected = true;
		connectionReport.leastSignificantBitsGatewayId = 1; 
		connectionReport.mostSignificantBitsGatewayId = 1; 
		connectionReport.leastSignificantBitsVehicleId = 10; 
		connectionReport.mostSignificantBitsVehicleId = 10; 		
		
		// Registers gateway (1,1) for node (10,10), so the following topics from that gateway are
		// stored, not sent.
		mtd.receiveConnectionReport(connectionReport);
		
		UnsentMessageTopic unsentMessageTopic = new UnsentMessageTopic();
		unsentMessageTopic.leastSignificantBitsGatewayId = 1; 
		unsentMessageTopic.mostSignificantBitsGatewayId = 1; 
		unsentMessageTopic.leastSignificantBitsVehicleId = 10; 
		unsentMessageTopic.mostSignificantBitsVehicleId = 10; 
		
		unsentMessageTopic.unsentMessages = new MessageStructureTopic[2];
		byte[] byteArray = {1,7,2};
		unsentMessageTopic.unsentMessages[0] = new MessageStructureTopic(new byte[30]);
		unsentMessageTopic.unsentMessages[1] = new MessageStructureTopic(byteArray);
		
		dataReceivedFromMTDServiceThroughDDS = false;
		// The reporting gateway equals the known one, so both payloads are kept.
		mtd.receiveUnsentMessage(unsentMessageTopic);
		sleep();
		assertFalse("Response received from MTD", dataReceivedFromMTDServiceThroughDDS);
		
		//Testing if receiving a second message won't make the MTD resend the first messages
		dataReceivedFromMTDServiceThroughDDS = false;
		// The same two payloads are appended, leaving four stored for node (10,10).
		mtd.receiveUnsentMessage(unsentMessageTopic);
		sleep();
		assertFalse("Response received from MTD", dataReceivedFromMTDServiceThroughDDS);
		
		//Testing if a connection report for another node won't make MTD send anything
		ConnectionReportTopic connectionReport2 = new ConnectionReportTopic();
		connectionReport2.connected = true;
		connectionReport2.leastSignificantBitsGatewayId = 1; 
		connectionReport2.mostSignificantBitsGatewayId = 1; 
		connectionReport2.leastSignificantBitsVehicleId = 20; 
		connectionReport2.mostSignificantBitsVehicleId = 20; 
		
		dataReceivedFromMTDServiceThroughDDS = false;
		// Node (20,20) has nothing pending, so only its gateway is recorded.
		mtd.receiveConnectionReport(connectionReport2);
		sleep();
		assertFalse("Response received from MTD", dataReceivedFromMTDServiceThroughDDS);		
		
		//Testing if receiving a third message but from a different gateway
		//will make the MTD resend the messages
		unsentMessageTopic.leastSignificantBitsGatewayId = 2; 
		unsentMessageTopic.mostSignificantBitsGatewayId = 2;
		
		dataReceivedFromMTDServiceThroughDDS = false;
		privateMessageTopicReceivedFromMTDService.clear();
		
		mtd.receiveUnsentMessage(unsentMessageTopic);
		sleep();
		assertTrue("No response received from MTD", dataReceivedFromMTDServiceThroughDDS);	
		// Six expected: the four payloads stored by the two earlier calls plus the two in this
		// topic, all written to gateway (1,1).
		assertEquals("Wrong number of messages received", 3*2, privateMessageTopicReceivedFromMTDService.size());
		
		//Testing if a new connection report for a node without pending messages won't make MTD send anything
		connectionReport.leastSignificantBitsGatewayId = 47;
		
		dataReceivedFromMTDServiceThroughDDS = false;
		mtd.receiveConnectionReport(connectionReport);
		sleep();
		assertFalse("Response received from MTD", dataReceivedFromMTDServiceThroughDDS);
		
		//Testing if a topic coming from the gateway the node is connected to is kept instead of sent
		unsentMessageTopic.leastSignificantBitsGatewayId = connectionReport2.leastSignificantBitsGatewayId; 
		unsentMessageTopic.mostSignificantBitsGatewayId = connectionReport2.mostSignificantBitsGatewayId; 
		unsentMessageTopic.leastSignificantBitsVehicleId = connectionReport2.leastSignificantBitsVehicleId; 
		unsentMessageTopic.mostSignificantBitsVehicleId = connectionReport2.mostSignificantBitsVehicleId;
		unsentMessageTopic.unsentMessages = new MessageStructureTopic[2];
		unsentMessageTopic.unsentMessages[0] = new MessageStructureTopic(new byte[5000]);
		unsentMessageTopic.unsentMessages[1] = new MessageStructureTopic(byteArray);
		
		dataReceivedFromMTDServiceThroughDDS = false;
		mtd.receiveUnsentMessage(unsentMessageTopic);
		sleep();
		
		assertFalse("Response received from MTD", dataReceivedFromMTDServiceThroughDDS);
		
		//Testing if the message will be sent to the gateway of the second report received
		connectionReport2.mostSignificantBitsGatewayId = -27;
		
		dataReceivedFromMTDServiceThroughDDS = false;
		privateMessageTopicReceivedFromMTDService.clear();
		mtd.receiveConnectionReport(connectionReport2);
		sleep();
		assertTrue("No response received from MTD", dataReceivedFromMTDServiceThroughDDS);
		assertEquals("Wrong number of messages received", 2, privateMessageTopicReceivedFromMTDService.size());
		for(PrivateMessageTopic message : privateMessageTopicReceivedFromMTDService) {
			// Only the three-byte payload is compared; the 5000-byte one is skipped.
			if(message.message.length == 3)
				assertTrue("Corrupted message received", Arrays.equals(byteArray, message.message));
		}
		
	}
	
	/**
	 * Creates only a subscriber and one reader with this test as listener, so the test observes
	 * but never publishes over DDS.
	 */
	private void prepareDDS(DDSLayer ddsEntityManager) {
		
		ddsEntityManager.createParticipant(0);
		ddsEntityManager.createSubscriber();
		
		Object privateMessageTopic = ddsEntityManager.createTopic(PrivateMessageTopic.class.getCanonicalName(), PrivateMessageTopic.class.getSimpleName());
		ddsEntityManager.createDataReader(privateMessageTopic, this);
	}

	@Override
	public void onNewData(Object obj) {
		// Other sample types are ignored.
		if(obj instanceof PrivateMessageTopic) {
			dataReceivedFromMTDServiceThroughDDS = true;
			privateMessageTopicReceivedFromMTDService.add((PrivateMessageTopic) obj);
		}
	}
	
	/**
	 * A fixed one-second wait for samples to arrive through onNewData; an interrupt fails the
	 * test.
	 */
	private static void sleep() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			fail(e.getMessage());	
		}
	}
}
