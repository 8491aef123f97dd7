package castsessionimpl;

public class CastSession implements castsession.CastSessionSource {
}
