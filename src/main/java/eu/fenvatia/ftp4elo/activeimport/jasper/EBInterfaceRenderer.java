/*
 * Renders ebInterface invoice XML into a report through a Jasper template chosen by the invoice
 * format's version. The version "5.0", compared case-insensitively, selects the 5.0 template and
 * any other version the 4.3 one, and a sample logo image is passed to the report.
 */
package eu.fenvatia.ftp4elo.activeimport.jasper;

import org.springframework.stereotype.Component;

@Component
public class EBInterfaceRenderer extends JasperRenderer {

	private InvoiceFormat fmt;
	
	public EBInterfaceRenderer(InvoiceFormat fmt) {
		this.fmt = fmt;
	}
	
	@Override
	public byte[] render(byte[] xml) throws Exception {
		String templateName = "ebInterface_4p3_QR_sample";
		boolean is5Invoice = fmt.getVersion().equalsIgnoreCase("5.0");
		if (is5Invoice) {
			templateName = "ebInterface_5p0_QR_sample"; 
		}
		
		loadTemplate(templateName);
		return renderReport(template , xml, this.getClass().getClassLoader().getResourceAsStream(baseClassPath+"dummy-logo.jpg"));
	}

}
