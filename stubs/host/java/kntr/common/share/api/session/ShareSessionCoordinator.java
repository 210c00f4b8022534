// Host app stand-in: the share session coordinator; b() ends the open share session.
package kntr.common.share.api.session;

public final class ShareSessionCoordinator {
    private String link;

    public void a(String shareLink) {
        link = shareLink;
    }

    public void b() {
        link = null;
    }
}
