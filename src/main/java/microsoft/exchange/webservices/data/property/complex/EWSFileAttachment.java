package microsoft.exchange.webservices.data.property.complex;

import com.vallavio.securemail.SMApplication;

import microsoft.exchange.webservices.data.core.EwsServiceXmlReader;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's own file attachment, for downloading one attachment of a stored mail by its ids
 * without binding the mail first. It sits in the library's package because Attachment's
 * validate(int) is package-private and FileAttachment is final. The download is an EWS
 * GetAttachment through SMApplication.handleService.service; it blocks, so it runs on a worker
 * thread.
 */
public class EWSFileAttachment extends Attachment {
    private String attachmentId;
    private OutputStream loadToStream;

    /**
     * emailItemId is the EWS item id of the mail that holds the attachment. GetAttachment names
     * the attachment by its own id only, so the item id is not sent.
     */
    public EWSFileAttachment(String emailItemId) {
        super(null);
    }

    /**
     * The EWS attachment id. Call setName before this: Attachment allows changes only while the
     * attachment has no id.
     */
    public void setId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    @Override
    public String getId() {
        return attachmentId;
    }

    /**
     * Downloads the attachment's content into the file at absoluteFilePath, replacing what the
     * file holds.
     */
    public void load(String absoluteFilePath) throws Exception {
        OutputStream outputStream = new FileOutputStream(absoluteFilePath);
        loadToStream = outputStream;
        try {
            SMApplication.handleService.service.getAttachment(this, null, null);
            outputStream.flush();
        } finally {
            loadToStream = null;
            outputStream.close();
        }
    }

    /**
     * The GetAttachment response is read into this object; its Content element goes to the file.
     */
    @Override
    public boolean tryReadElementFromXml(EwsServiceXmlReader reader) throws Exception {
        if (loadToStream != null && reader.getLocalName().equals("Content")) {
            reader.readBase64ElementValue(loadToStream);
            return true;
        }
        return super.tryReadElementFromXml(reader);
    }

    @Override
    public String getXmlElementName() {
        return "FileAttachment";
    }

    /**
     * Only used to download; it is never sent to CreateAttachment, which is what validates.
     */
    @Override
    void validate(int attachmentIndex) {
    }
}
