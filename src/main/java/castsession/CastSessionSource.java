package castsession;

public interface CastSessionSource {
}
