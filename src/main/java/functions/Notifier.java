package functions;

public interface Notifier {
    Object invoke(Object o);
}
