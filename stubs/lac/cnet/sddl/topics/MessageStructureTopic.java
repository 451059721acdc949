package lac.cnet.sddl.topics;

import java.io.Serializable;

/**
 * Stand-in for the data-distribution layer's topic type: one message carried in an
 * UnsentMessageTopic.
 */
public class MessageStructureTopic implements Serializable {

	public byte[] message;

	public MessageStructureTopic(byte[] message) {
		this.message = message;
	}

}
