// The runtime's part, for the example and the tests: starting from an extension class it reaches
// the configuration, connection provider, operations, source and exception handler through their
// annotations, builds them from name=value settings, and runs them as the runtime would.
package com.calralia.extensions.amqp.example;

import com.calralia.extensions.amqp.api.message.AmqpAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

import javax.inject.Inject;

import org.apache.commons.lang3.ClassUtils;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.api.transformation.TransformationService;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.OnException;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.runtime.extension.api.annotation.execution.OnError;
import org.mule.runtime.extension.api.annotation.execution.OnSuccess;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.ConfigOverride;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.DefaultEncoding;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.connectivity.TransactionalConnection;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.mule.runtime.extension.api.tx.OperationTransactionalAction;
import org.mule.runtime.extension.api.tx.SourceTransactionalAction;
import org.mule.runtime.extension.api.tx.TransactionHandle;

public class ExtensionHost implements AutoCloseable {

  /** The transactional actions the runtime sets from the `transactionalAction` argument. */
  private static final Map<Class<?>, Enum<?>> TX_ACTIONS = Map.of(
      OperationTransactionalAction.class, OperationTransactionalAction.JOIN_IF_POSSIBLE,
      SourceTransactionalAction.class, SourceTransactionalAction.NONE);
  private static final String TX_ARGUMENT = "transactionalAction";
  /** Returned by resolve when nothing sets the value, so a field keeps its initialiser. */
  private static final Object UNSET = new Object();

  private final String namespace;
  private final ExceptionHandler exceptionHandler;
  /** What @Inject fields get: one instance of each type for the whole run. */
  private final Map<Class<?>, Object> services = new HashMap<>();
  private final Object config;
  private final ConnectionProvider<Object> provider;
  /** The provider as handed to the source: the connections it returns get injected. */
  private final ConnectionProvider<Object> sourceProvider;
  private final Object connection;
  private final Map<String, Operation> operations = new TreeMap<>();
  private final Class<?> sourceClass;
  private Source<InputStream, AmqpAttributes> source;

  private record Operation(Object target, Method method) {
  }

  /** A field or a method parameter seen as an extension parameter. */
  private record Element(String name, Class<?> type, Type generic, AnnotatedElement annotations) {

    boolean has(Class<? extends java.lang.annotation.Annotation> annotation) {
      return annotations.isAnnotationPresent(annotation);
    }
  }

  /**
   * Builds the extension's configuration and connection provider from the settings, injects and
   * initialises them, and connects once (the provider caches its connection).
   */
  @SuppressWarnings("unchecked")
  public ExtensionHost(Class<?> extensionClass, Map<String, String> settings) throws Exception {
    namespace = annotation(extensionClass, Extension.class).name().toUpperCase();
    if (!annotation(extensionClass, ErrorTypes.class).value().isEnum()) {
      throw new IllegalArgumentException("The error types of " + extensionClass.getName() + " must be an enum");
    }
    exceptionHandler = newInstance(annotation(extensionClass, OnException.class).value());

    SchedulerService schedulerService = new SchedulerService();
    services.put(SchedulerService.class, schedulerService);
    services.put(MuleContext.class, new MuleContext(schedulerService));
    services.put(TransformationService.class, new TransformationService());

    Class<?> configClass = annotation(extensionClass, Configurations.class).value()[0];
    config = inject(build(configClass, settings, "", null));
    provider = (ConnectionProvider<Object>) inject(
        build(annotation(configClass, ConnectionProviders.class).value()[0], settings, "", null));
    sourceProvider = (ConnectionProvider<Object>) Proxy.newProxyInstance(getClass().getClassLoader(),
        ClassUtils.getAllInterfaces(provider.getClass()).toArray(new Class<?>[0]), (proxy, method, args) -> {
          try {
            Object result = method.invoke(provider, args);
            return method.getName().equals("connect") ? inject(result) : result;
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        });
    for (Class<?> operationClass : annotation(configClass, Operations.class).value()) {
      Object target = inject(newInstance(operationClass));
      for (Method method : operationClass.getMethods()) {
        if (method.getDeclaringClass() == operationClass && !Modifier.isStatic(method.getModifiers())) {
          operations.put(method.getName(), new Operation(target, method));
        }
      }
    }
    sourceClass = annotation(configClass, Sources.class).value()[0];

    for (Object component : List.of(config, provider)) {
      if (component instanceof Initialisable) {
        ((Initialisable) component).initialise();
      }
    }
    connection = inject(provider.connect());
  }

  public Object config() {
    return config;
  }

  public ConnectionProvider<Object> provider() {
    return provider;
  }

  public Object connection() {
    return connection;
  }

  /** The run's single instance of a type that @Inject fields get (the channel manager, for one). */
  public synchronized <T> T service(Class<T> type) {
    Object service = services.get(type);
    if (service == null) {
      service = newInstance(type);
      services.put(type, service);
      inject(service);
    }
    return type.cast(service);
  }

  /**
   * Runs an operation by name with its parameters bound from the arguments. Returns what the
   * operation returns (null for a void one) and throws what it throws after the extension's
   * exception handler has enriched it; a missing or wrong argument throws IllegalArgumentException.
   */
  public Object run(String name, Map<String, String> arguments) throws Exception {
    Operation operation = operations.get(name);
    if (operation == null) {
      throw new IllegalArgumentException("Unknown operation '" + name + "'; the operations are " + operations.keySet());
    }
    CorrelationInfo correlation = correlationInfo(UUID.randomUUID().toString());
    Object[] values = bind(operation.method(), arguments, List.of(correlation));
    try {
      return operation.method().invoke(operation.target(), values);
    } catch (InvocationTargetException e) {
      throw enrich(e.getCause());
    }
  }

  public void begin() throws Exception {
    ((TransactionalConnection) connection).begin();
  }

  public void commit() throws Exception {
    ((TransactionalConnection) connection).commit();
  }

  public void rollback() throws Exception {
    ((TransactionalConnection) connection).rollback();
  }

  /**
   * Builds the source from the arguments and starts it. Each message it gets goes through the
   * flow function; what the function returns is the body of the response given to the source's
   * OnSuccess method, and what it throws is the error given to its OnError method.
   */
  @SuppressWarnings("unchecked")
  public synchronized void startSource(Map<String, String> arguments,
      Function<Result<InputStream, AmqpAttributes>, Object> flow) throws Exception {
    if (source != null) {
      throw new IllegalStateException("The source is already started; stop it first");
    }
    Source<InputStream, AmqpAttributes> started =
        (Source<InputStream, AmqpAttributes>) inject(build(sourceClass, arguments, "", null));
    boolean transacted =
        transactionalAction(SourceTransactionalAction.class, arguments) == SourceTransactionalAction.ALWAYS_BEGIN;
    try {
      started.onStart(new Callback(started, flow, transacted));
    } catch (Exception e) {
      started.onStop();
      throw enrich(e);
    }
    source = started;
  }

  public synchronized void stopSource() {
    if (source != null) {
      source.onStop();
      source = null;
    }
  }

  /** Stops the source, disconnects the cached connection and disposes of the provider. */
  @Override
  public synchronized void close() {
    stopSource();
    provider.disconnect(connection);
    if (provider instanceof Disposable) {
      ((Disposable) provider).dispose();
    }
  }

  /** `ERROR AMQP:TYPE: message` for a ModuleException, `ERROR ClassName: message` otherwise. */
  public String describeError(Throwable e) {
    if (e instanceof ModuleException && ((ModuleException) e).getType() != null) {
      return "ERROR " + namespace + ":" + ((ModuleException) e).getType().getType() + ": " + e.getMessage();
    }
    return "ERROR " + e.getClass().getSimpleName() + ": " + e.getMessage();
  }

  /** A result as the example prints it: its body as text and its attributes; OK for no result. */
  public static String describe(Object result) {
    if (!(result instanceof Result)) {
      return result == null ? "OK" : String.valueOf(result);
    }
    Result<?, ?> message = (Result<?, ?>) result;
    StringBuilder text = new StringBuilder("body: ").append(text(message.getOutput()));
    message.getAttributes().ifPresent(attributes -> {
      text.append("\nattributes: ");
      if (attributes instanceof AmqpAttributes) {
        AmqpAttributes amqp = (AmqpAttributes) attributes;
        text.append("ackId=").append(amqp.getAckId());
        if (amqp.getEnvelope() != null) {
          text.append(" deliveryTag=").append(amqp.getEnvelope().getDeliveryTag())
              .append(" exchange=").append(amqp.getEnvelope().getExchange())
              .append(" routingKey=").append(amqp.getEnvelope().getRoutingKey());
        }
        if (amqp.getProperties() != null) {
          text.append(" correlationId=").append(amqp.getProperties().getCorrelationId())
              .append(" contentType=").append(amqp.getProperties().getContentType());
        }
        text.append(" headers=").append(amqp.getHeaders());
      } else {
        text.append(attributes);
      }
    });
    return text.toString();
  }

  /** A body as text in the default charset; a stream that can be reset is left unread. */
  public static String text(Object body) {
    if (body instanceof TypedValue) {
      return text(((TypedValue<?>) body).getValue());
    }
    if (body instanceof byte[]) {
      return new String((byte[]) body, Charset.defaultCharset());
    }
    if (body instanceof InputStream) {
      InputStream stream = (InputStream) body;
      try {
        stream.mark(Integer.MAX_VALUE);
        String text = new String(stream.readAllBytes(), Charset.defaultCharset());
        if (stream.markSupported()) {
          stream.reset();
        }
        return text;
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return String.valueOf(body);
  }

  /** Splits a line into name=value pairs; double quotes keep spaces in a value. */
  public static Map<String, String> parse(String line) {
    List<String> tokens = new ArrayList<>();
    StringBuilder token = null;
    boolean quoted = false;
    for (char c : line.toCharArray()) {
      if (c == '"') {
        quoted = !quoted;
        token = token == null ? new StringBuilder() : token;
      } else if (Character.isWhitespace(c) && !quoted) {
        if (token != null) {
          tokens.add(token.toString());
        }
        token = null;
      } else {
        token = (token == null ? new StringBuilder() : token).append(c);
      }
    }
    if (token != null) {
      tokens.add(token.toString());
    }
    return pairs(tokens.toArray(new String[0]));
  }

  /** name=value tokens as a map, in their order. */
  public static Map<String, String> pairs(String... tokens) {
    Map<String, String> pairs = new LinkedHashMap<>();
    for (String token : tokens) {
      int equals = token.indexOf('=');
      if (equals < 1) {
        throw new IllegalArgumentException("Expected name=value but got '" + token + "'");
      }
      pairs.put(token.substring(0, equals), token.substring(equals + 1));
    }
    return pairs;
  }

  // ---- the source's callback and context ----

  private final class Callback implements SourceCallback<InputStream, AmqpAttributes> {

    private final Source<?, ?> target;
    private final Function<Result<InputStream, AmqpAttributes>, Object> flow;
    private final boolean transacted;

    Callback(Source<?, ?> target, Function<Result<InputStream, AmqpAttributes>, Object> flow, boolean transacted) {
      this.target = target;
      this.flow = flow;
      this.transacted = transacted;
    }

    @Override
    public SourceCallbackContext createContext() {
      return new Context(transacted);
    }

    // Runs the flow on the calling thread, then the source's OnSuccess or OnError method, then
    // ends the source's transaction on the connection bound to the context.
    @Override
    public void handle(Result<InputStream, AmqpAttributes> result, SourceCallbackContext context) {
      boolean success = false;
      try {
        Map<String, Object> response = new HashMap<>();
        response.put("body", flow.apply(result));
        invoke(target, OnSuccess.class, response, List.of(correlationInfo(context.getCorrelationId()), context));
        success = true;
      } catch (Throwable e) {
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        try {
          invoke(target, OnError.class, Map.of(), List.of(error(cause), context));
        } catch (Throwable onError) {
          System.out.println("Listener error: " + onError);
        }
      }
      try {
        if (transacted) {
          TransactionalConnection bound = (TransactionalConnection) context.getConnection();
          if (success) {
            bound.commit();
          } else {
            bound.rollback();
          }
        }
      } catch (Exception e) {
        System.out.println("Listener transaction error: " + e);
      }
    }

    @Override
    public void onConnectionException(ConnectionException e) {
      System.out.println("Listener connection error: " + e.getMessage());
    }
  }

  private static final class Context implements SourceCallbackContext {

    private final Map<String, Object> variables = new HashMap<>();
    private final TransactionHandle transactionHandle;
    private Object connection;
    private String correlationId = UUID.randomUUID().toString();

    Context(boolean transacted) {
      transactionHandle = () -> transacted;
    }

    @Override
    public void addVariable(String name, Object value) {
      variables.put(name, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> java.util.Optional<T> getVariable(String name) {
      return java.util.Optional.ofNullable((T) variables.get(name));
    }

    @Override
    public void bindConnection(Object connection) {
      this.connection = connection;
    }

    @Override
    public Object getConnection() {
      return connection;
    }

    @Override
    public TransactionHandle getTransactionHandle() {
      return transactionHandle;
    }

    // A message without a correlation id keeps the one the event was created with.
    @Override
    public void setCorrelationId(String correlationId) {
      if (correlationId != null) {
        this.correlationId = correlationId;
      }
    }

    @Override
    public String getCorrelationId() {
      return correlationId;
    }
  }

  private static CorrelationInfo correlationInfo(String correlationId) {
    return () -> correlationId;
  }

  /** The error given to OnError: typed by the ModuleException thrown, else ANY. */
  private org.mule.runtime.api.message.Error error(Throwable cause) {
    String identifier = cause instanceof ModuleException && ((ModuleException) cause).getType() != null
        ? ((ModuleException) cause).getType().getType() : "ANY";
    ErrorType type = new ErrorType() {
      public String getIdentifier() {
        return identifier;
      }

      public String getNamespace() {
        return namespace;
      }
    };
    return new org.mule.runtime.api.message.Error() {
      public ErrorType getErrorType() {
        return type;
      }

      public String getDescription() {
        return cause.getMessage();
      }

      public Throwable getCause() {
        return cause;
      }
    };
  }

  private Exception enrich(Throwable e) {
    return exceptionHandler.enrichException(e instanceof Exception ? (Exception) e : new RuntimeException(e));
  }

  // ---- binding, by annotation and type ----

  /** Invokes the target's method carrying the annotation, its parameters bound from the arguments. */
  private void invoke(Object target, Class<? extends java.lang.annotation.Annotation> annotation,
      Map<String, ?> arguments, List<Object> extras) throws Exception {
    for (Method method : target.getClass().getMethods()) {
      if (method.isAnnotationPresent(annotation)) {
        method.invoke(target, bind(method, arguments, extras));
      }
    }
  }

  private Object[] bind(Method method, Map<String, ?> arguments, List<Object> extras) {
    java.lang.reflect.Parameter[] parameters = method.getParameters();
    Object[] values = new Object[parameters.length];
    for (int i = 0; i < parameters.length; i++) {
      java.lang.reflect.Parameter parameter = parameters[i];
      Object value = resolve(new Element(parameter.getName(), parameter.getType(), parameter.getParameterizedType(),
          parameter), arguments, "", null, extras);
      values[i] = value == UNSET ? emptyValue(parameter.getType()) : value;
    }
    return values;
  }

  /** A new instance of the type whose parameter fields are bound from the arguments. */
  private <T> T build(Class<T> type, Map<String, ?> arguments, String prefix, Object overrides) {
    T instance = newInstance(type);
    for (Field field : fields(type)) {
      Element element = new Element(field.getName(), field.getType(), field.getGenericType(), field);
      if (element.has(Parameter.class) || element.has(ParameterGroup.class) || element.has(Config.class)
          || element.has(Connection.class) || element.has(DefaultEncoding.class) || TX_ACTIONS.containsKey(field.getType())) {
        Object value = resolve(element, arguments, prefix, overrides, List.of());
        if (value != UNSET) {
          set(field, instance, value);
        }
      }
    }
    return instance;
  }

  /**
   * What the runtime gives a parameter: by annotation or type first, then the argument named
   * prefix+name, then (for @ConfigOverride, or inside a @ConfigOverride group) the value of the
   * same name in the config, then the @Optional default; a required one must be given.
   */
  private Object resolve(Element element, Map<String, ?> arguments, String prefix, Object groupOverrides,
      List<Object> extras) {
    Class<?> type = element.type();
    if (element.has(Config.class)) {
      return config;
    }
    if (element.has(Connection.class)) {
      return ConnectionProvider.class.isAssignableFrom(type) ? sourceProvider : connection;
    }
    if (element.has(DefaultEncoding.class)) {
      return Charset.defaultCharset().name();
    }
    for (Object extra : extras) {
      if (type.isInstance(extra)) {
        return extra;
      }
    }
    if (TX_ACTIONS.containsKey(type)) {
      return transactionalAction(type, arguments);
    }
    if (element.has(ParameterGroup.class)) {
      Object configGroup = element.has(ConfigOverride.class) ? lookup(config, element.name()) : null;
      return build(type, arguments, prefix, configGroup == UNSET ? null : configGroup);
    }
    String key = prefix + element.name();
    if (arguments.containsKey(key)) {
      return convert(arguments.get(key), type, element.generic(), key);
    }
    Map<String, Object> nested = new LinkedHashMap<>();
    arguments.forEach((name, value) -> {
      if (name.startsWith(key + ".")) {
        nested.put(name.substring(key.length() + 1), value);
      }
    });
    if (!nested.isEmpty() && Map.class.isAssignableFrom(type)) {
      return nested;
    }
    if (!nested.isEmpty() && isPojo(type)) {
      return build(type, arguments, key + ".", null);
    }
    Object overrides = element.has(ConfigOverride.class) ? config : groupOverrides;
    Object overridden = overrides == null ? null : lookup(overrides, element.name());
    if (overridden != null && overridden != UNSET) {
      return convert(overridden, type, element.generic(), key);
    }
    Optional optional = element.annotations().getAnnotation(Optional.class);
    if (optional != null && !optional.defaultValue().isEmpty()) {
      return convert(optional.defaultValue(), type, element.generic(), key);
    }
    if (element.has(NullSafe.class)) {
      return Map.class.isAssignableFrom(type) ? new LinkedHashMap<>()
          : List.class.isAssignableFrom(type) ? new ArrayList<>() : build(type, Map.of(), key + ".", null);
    }
    if (optional != null) {
      return UNSET;
    }
    throw new IllegalArgumentException("Missing required parameter '" + key + "'");
  }

  /** The value of the named field on the holder, or in one of its parameter groups; UNSET if none. */
  private Object lookup(Object holder, String name) {
    for (Field field : fields(holder.getClass())) {
      if (field.getName().equals(name)) {
        return get(field, holder);
      }
    }
    for (Field field : fields(holder.getClass())) {
      Object group = field.isAnnotationPresent(ParameterGroup.class) ? get(field, holder) : null;
      Object value = group == null ? UNSET : lookup(group, name);
      if (value != UNSET) {
        return value;
      }
    }
    return UNSET;
  }

  /** Text to the parameter's type; other values are used as they are when they fit. */
  private Object convert(Object value, Class<?> type, Type generic, String key) {
    Class<?> boxed = ClassUtils.primitiveToWrapper(type);
    if (type == TypedValue.class) {
      return value instanceof TypedValue ? value : new TypedValue<>(value, DataType.fromObject(value));
    }
    if (value == null || boxed.isInstance(value)) {
      return value;
    }
    if (type == TlsContextFactory.class) {
      // Stands for a TLS context element: the JVM's default one.
      return TlsContextFactory.builder().buildDefault();
    }
    String text = String.valueOf(value);
    if (text.isEmpty()) {
      return null;
    }
    try {
      if (List.class.isAssignableFrom(type)) {
        Class<?> elementType = (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0];
        List<Object> list = new ArrayList<>();
        for (String item : text.split(",")) {
          list.add(isPojo(elementType) ? positional(elementType, item.split(":")) : convert(item, elementType, elementType, key));
        }
        return list;
      }
      if (boxed == Boolean.class && !text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
        throw new IllegalArgumentException("expected true or false");
      }
      if (boxed.isEnum()) {
        return enumValue(boxed, text);
      }
      return boxed.getMethod("valueOf", String.class).invoke(null, text.trim());
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException("Parameter '" + key + "' of type " + type.getSimpleName() + " cannot be given as text");
    } catch (InvocationTargetException | RuntimeException | IllegalAccessException e) {
      Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
      throw new IllegalArgumentException("Invalid value '" + text + "' for parameter '" + key + "': " + cause.getMessage());
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object enumValue(Class<?> type, String text) {
    for (Object constant : type.getEnumConstants()) {
      if (((Enum) constant).name().equalsIgnoreCase(text.trim())) {
        return constant;
      }
    }
    throw new IllegalArgumentException("expected one of " + Arrays.toString(type.getEnumConstants()));
  }

  /** A list element written `v1:v2`: the values fill its @Parameter fields in declaration order. */
  private Object positional(Class<?> type, String[] values) {
    Map<String, Object> arguments = new HashMap<>();
    List<Field> parameters = fields(type).stream().filter(f -> f.isAnnotationPresent(Parameter.class)).toList();
    for (int i = 0; i < values.length && i < parameters.size(); i++) {
      arguments.put(parameters.get(i).getName(), values[i]);
    }
    return build(type, arguments, "", null);
  }

  private static boolean isPojo(Class<?> type) {
    return !type.isInterface() && !Modifier.isAbstract(type.getModifiers())
        && fields(type).stream().anyMatch(f -> f.isAnnotationPresent(Parameter.class));
  }

  /** The transactional action of the given type from the `transactionalAction` argument, or its default. */
  private Object transactionalAction(Class<?> type, Map<String, ?> arguments) {
    Object action = arguments.get(TX_ARGUMENT);
    return action == null ? TX_ACTIONS.get(type) : convert(action, type, type, TX_ARGUMENT);
  }

  private static Object emptyValue(Class<?> type) {
    return type.isPrimitive() ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0) : null;
  }

  // ---- injection and reflection ----

  /**
   * Sets the object's @Inject fields, its superclasses' included, with the run's single instance
   * of each type; a type the host has no service for is created once on first use.
   */
  private Object inject(Object target) {
    if (target == null) {
      return null;
    }
    for (Field field : fields(target.getClass())) {
      if (field.isAnnotationPresent(Inject.class)) {
        set(field, target, service(field.getType()));
      }
    }
    return target;
  }

  private static List<Field> fields(Class<?> type) {
    List<Field> fields = new ArrayList<>();
    for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
      fields.addAll(0, Arrays.asList(current.getDeclaredFields()));
    }
    fields.removeIf(field -> Modifier.isStatic(field.getModifiers()));
    return fields;
  }

  private static <A extends java.lang.annotation.Annotation> A annotation(Class<?> type, Class<A> annotation) {
    A found = type.getAnnotation(annotation);
    if (found == null) {
      throw new IllegalArgumentException(type.getName() + " has no @" + annotation.getSimpleName());
    }
    return found;
  }

  private static <T> T newInstance(Class<T> type) {
    try {
      var constructor = type.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create " + type.getName() + ": " + e, e);
    }
  }

  private static void set(Field field, Object target, Object value) {
    try {
      field.setAccessible(true);
      field.set(target, value);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Object get(Field field, Object target) {
    try {
      field.setAccessible(true);
      return field.get(target);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
