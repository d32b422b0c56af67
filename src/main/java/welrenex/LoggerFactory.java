package welrenex;

public class LoggerFactory {

	public static Logger2 getLogger(Class<?> type) {
		return new Logger2(type.getSimpleName());
	}

}
