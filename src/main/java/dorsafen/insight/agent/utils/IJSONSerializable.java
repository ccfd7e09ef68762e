package dorsafen.insight.agent.utils;

/* marker for objects that are serialized to JSON */
public interface IJSONSerializable {
}
