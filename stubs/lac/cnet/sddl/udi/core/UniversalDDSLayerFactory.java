package lac.cnet.sddl.udi.core;

/**
 * Stand-in for the data-distribution layer's factory: no DDS vendor is served to Java here, so each
 * vendor gets the in-process domain of DDSLayer.
 */
public class UniversalDDSLayerFactory {

	public enum SupportedDDSVendors { CoreDX }

	public static DDSLayer getInstance(SupportedDDSVendors vendor) {
		return new DDSLayer();
	}

}
