package castsessionimpl;

public class MirrorSession implements castsession.CastSessionSource {
}
