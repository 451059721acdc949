/*
 * Adapts DDS reader callbacks to MTDService by dispatching each sample on its runtime type:
 * unsent-message topics go to receiveUnsentMessage, connection reports go to
 * receiveConnectionReport, and any other object is ignored.
 */
package lac.cnet.mtd.components.listeners;

import lac.cnet.mtd.components.MTDService;
import lac.cnet.sddl.topics.ConnectionReportTopic;
import lac.cnet.sddl.topics.UnsentMessageTopic;
import lac.cnet.sddl.udi.core.listener.UDIDataReaderListener;

public class MTDServiceListener implements UDIDataReaderListener<Object>{
		
		private MTDService mtdService;
		
		/**
		 * One listener instance serves both readers that the service creates.
		 */
		public MTDServiceListener(MTDService mtdService) {
			this.mtdService = mtdService; 
		}
		
		@Override
		public void onNewData(Object obj) {
			if(obj instanceof UnsentMessageTopic) {
				UnsentMessageTopic unsentMessage = (UnsentMessageTopic) obj;				
				mtdService.receiveUnsentMessage(unsentMessage);			
			} else if (obj instanceof ConnectionReportTopic) {
				ConnectionReportTopic connectionReport = (ConnectionReportTopic) obj;
				mtdService.receiveConnectionReport(connectionReport);
			}			
		}

}
