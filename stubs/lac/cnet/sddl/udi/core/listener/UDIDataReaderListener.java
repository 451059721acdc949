package lac.cnet.sddl.udi.core.listener;

/**
 * Stand-in for the data-distribution layer's reader callback: called once for each sample a data
 * reader gets.
 */
public interface UDIDataReaderListener<T> {

	void onNewData(T data);

}
