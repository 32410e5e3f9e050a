/*
 * qichat: the native part of QiChatPlayerService. It compiles a QiChat topic, read through the
 * service's readTopicFile, and answers heard phrases from the topic's u: rules.
 *
 * Accepted lines: blank lines and # comments, topic: ~name(), language: code,
 * concept:(name) [a b "c d"] and u:(pattern) answer. A pattern holds words, matched without
 * regard to case or punctuation, [a b "c d"] (one of), {words} (optional), * (any words) and
 * ~name (one of a concept's entries).
 */
#include <jni.h>
#include <ctype.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNI(name) Java_com_telverel_apps_qichatplayer_QiChatPlayerService_##name

typedef struct { char *pattern, *answer; int line; } Rule;
typedef struct { char *name, *entries; } Concept;

typedef struct {
    char *text; /* the topic's own copy, cut into the strings below */
    char *topic, *language;
    Rule *rules;
    int ruleCount;
    Concept *concepts;
    int conceptCount;
} Topic;

/* The heard phrase as normalized words. */
typedef struct { char **words; int count; } Heard;

static Topic *compiled;
static int logEnabled;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Writes one line to Android's log under the tag "qichat" while the native log is on. */
static void logLine(JNIEnv *env, const char *format, ...)
{
    char message[512];
    va_list args;
    if (!logEnabled) {
        return;
    }
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "qichat"),
                                (*env)->NewStringUTF(env, message));
}

static void release(Topic *t)
{
    if (t) {
        free(t->text);
        free(t->rules);
        free(t->concepts);
        free(t);
    }
}

static int isWordChar(char c)
{
    return isalnum((unsigned char) c) || (unsigned char) c >= 0x80;
}

/* Reads the next word of p..end, lower-cased, apostrophes dropped and other punctuation a gap. */
static int nextWord(const char **p, const char *end, char *word, size_t size)
{
    size_t n = 0;
    while (*p < end && !isWordChar(**p)) {
        (*p)++;
    }
    if (*p == end) {
        return 0;
    }
    for (; *p < end && (isWordChar(**p) || **p == '\''); (*p)++) {
        if (**p != '\'' && n + 1 < size) {
            word[n++] = (char) tolower((unsigned char) **p);
        }
    }
    word[n] = '\0';
    return 1;
}

static char *skipSpace(const char *p)
{
    while (isspace((unsigned char) *p)) {
        p++;
    }
    return (char *) p;
}

static char *nameEnd(const char *p)
{
    while (isalnum((unsigned char) *p) || *p == '_') {
        p++;
    }
    return (char *) p;
}

/* The next entry of a [..] list: a word, or a "quoted phrase". 0: none left, -1: open quote. */
static int nextEntry(const char **p, const char **start, const char **end)
{
    *p = skipSpace(*p);
    if (**p == '\0' || **p == ']') {
        return 0;
    }
    if (**p == '"') {
        *start = *p + 1;
        *end = strchr(*start, '"');
        if (!*end) {
            return -1;
        }
        *p = *end + 1;
        return 1;
    }
    *start = *p;
    while (**p && !isspace((unsigned char) **p) && **p != ']') {
        (*p)++;
    }
    *end = *p;
    return 1;
}

enum { END, ANY, CHOICE, OPTIONAL, CONCEPT, WORD, BAD };

typedef struct { int kind; const char *body, *bodyEnd, *next; } Element;

/* The next element of a pattern. */
static Element scanElement(const char *p)
{
    Element e = { END, NULL, NULL, NULL };
    const char *close;
    p = skipSpace(p);
    switch (*p) {
    case '\0':
        return e;
    case '*':
        e.kind = ANY;
        e.next = p + 1;
        return e;
    case '[':
    case '{':
        close = strchr(p, *p == '[' ? ']' : '}');
        e.kind = !close ? BAD : *p == '[' ? CHOICE : OPTIONAL;
        e.body = p + 1;
        e.bodyEnd = close;
        e.next = close ? close + 1 : NULL;
        return e;
    case '~':
        e.body = p + 1;
        e.bodyEnd = e.next = nameEnd(p + 1);
        e.kind = e.bodyEnd > e.body ? CONCEPT : BAD;
        return e;
    }
    if (strchr("]}()\"", *p)) {
        e.kind = BAD;
        return e;
    }
    e.kind = WORD;
    e.body = p;
    while (*p && !isspace((unsigned char) *p) && !strchr("[]{}()*~\"", *p)) {
        p++;
    }
    e.bodyEnd = e.next = p;
    return e;
}

static Concept *findConcept(const Topic *t, const char *name, size_t length)
{
    for (int i = 0; i < t->conceptCount; i++) {
        if (strlen(t->concepts[i].name) == length && !strncmp(t->concepts[i].name, name, length)) {
            return &t->concepts[i];
        }
    }
    return NULL;
}

/* Matches the words of text..end against the heard words from index i: the index after them, or -1. */
static int matchPhrase(const char *text, const char *end, const Heard *h, int i)
{
    char word[256];
    while (nextWord(&text, end, word, sizeof word)) {
        if (i >= h->count || strcmp(word, h->words[i])) {
            return -1;
        }
        i++;
    }
    return i;
}

static int match(const Topic *t, const char *p, const Heard *h, int i);

/* Whether the words of text..end, then the pattern rest, match the heard words from index i on. */
static int matchThen(const Topic *t, const char *text, const char *end, const char *rest, const Heard *h, int i)
{
    int next = matchPhrase(text, end, h, i);
    return next >= 0 && match(t, rest, h, next);
}

/* Whether the pattern p matches the heard words from index i to the last. */
static int match(const Topic *t, const char *p, const Heard *h, int i)
{
    Element e = scanElement(p);
    const char *list, *start, *end;
    switch (e.kind) {
    case END:
        return i == h->count;
    case ANY:
        for (int k = i; k <= h->count; k++) {
            if (match(t, e.next, h, k)) {
                return 1;
            }
        }
        return 0;
    case OPTIONAL:
        return matchThen(t, e.body, e.bodyEnd, e.next, h, i) || match(t, e.next, h, i);
    case CHOICE:
    case CONCEPT:
        list = e.kind == CHOICE ? e.body : findConcept(t, e.body, e.bodyEnd - e.body)->entries;
        while (nextEntry(&list, &start, &end) > 0) {
            if (matchThen(t, start, end, e.next, h, i)) {
                return 1;
            }
        }
        return 0;
    default:
        return matchThen(t, e.body, e.bodyEnd, e.next, h, i);
    }
}

/* Why the list of a [..] ends badly, or NULL. */
static const char *checkList(const char *p)
{
    const char *start, *end;
    int result;
    while ((result = nextEntry(&p, &start, &end)) > 0) {
    }
    return result < 0 ? "unclosed quote" : NULL;
}

/* Why a rule's pattern is not valid, or NULL. */
static const char *checkPattern(const Topic *t, const char *p)
{
    for (Element e = scanElement(p); e.kind != END; e = scanElement(e.next)) {
        if (e.kind == BAD) {
            return "unclosed bracket or misplaced character in pattern";
        }
        if (e.kind == CONCEPT && !findConcept(t, e.body, e.bodyEnd - e.body)) {
            return "unknown concept";
        }
        if (e.kind == CHOICE && checkList(e.body)) {
            return "unclosed quote";
        }
    }
    return NULL;
}

/* Cuts "(name)" at p: the name, with *rest after the ')', or NULL. */
static char *parenthesized(char *p, char **rest)
{
    char *close;
    p = skipSpace(p);
    if (*p != '(' || !(close = strchr(p, ')'))) {
        return NULL;
    }
    *close = '\0';
    *rest = skipSpace(close + 1);
    return p + 1;
}

/* Reads one line (trimmed) into t: why it is not valid, or NULL. */
static const char *parseLine(Topic *t, char *line, int number)
{
    char *rest, *name;
    if (*line == '\0' || *line == '#') {
        return NULL;
    }
    if (!strncmp(line, "topic:", 6)) {
        name = skipSpace(line + 6);
        rest = nameEnd(name + 1);
        if (*name != '~' || rest == name + 1 || strcmp(rest, "()")) {
            return "expected topic: ~name()";
        }
        *rest = '\0';
        t->topic = name + 1;
        return NULL;
    }
    if (!strncmp(line, "language:", 9)) {
        name = skipSpace(line + 9);
        if (*name == '\0' || strpbrk(name, " \t")) {
            return "expected language: code";
        }
        t->language = name;
        return NULL;
    }
    if (!strncmp(line, "concept:", 8)) {
        name = parenthesized(line + 8, &rest);
        if (!name || *name == '\0' || *nameEnd(name) || *rest != '[' || rest[strlen(rest) - 1] != ']') {
            return "expected concept:(name) [entries]";
        }
        rest[strlen(rest) - 1] = '\0';
        t->concepts = realloc(t->concepts, (t->conceptCount + 1) * sizeof *t->concepts);
        t->concepts[t->conceptCount++] = (Concept) { name, rest + 1 };
        return checkList(rest + 1);
    }
    if (!strncmp(line, "u:", 2)) {
        name = parenthesized(line + 2, &rest);
        if (!name || *rest == '\0') {
            return "expected u:(pattern) answer";
        }
        t->rules = realloc(t->rules, (t->ruleCount + 1) * sizeof *t->rules);
        t->rules[t->ruleCount++] = (Rule) { name, rest, number };
        return NULL;
    }
    return "not a QiChat line";
}

/* Compiles text: the topic, or NULL after logging why it is not valid. */
static Topic *compile(JNIEnv *env, const char *text)
{
    Topic *t = calloc(1, sizeof *t);
    char *line = t->text = strdup(text);
    const char *error = NULL;
    int number = 0;
    while (line && !error) {
        char *next = strchr(line, '\n');
        if (next) {
            *next++ = '\0';
        }
        number++;
        char *end = line + strlen(line);
        while (end > line && isspace((unsigned char) end[-1])) {
            *--end = '\0';
        }
        error = parseLine(t, skipSpace(line), number);
        line = next;
    }
    /* Rules are checked once all concepts are known. */
    for (int i = 0; i < t->ruleCount && !error; i++) {
        number = t->rules[i].line;
        error = checkPattern(t, t->rules[i].pattern);
    }
    if (error) {
        logLine(env, "line %d: %s", number, error);
        release(t);
        return NULL;
    }
    logLine(env, "compiled topic %s: %d rules, %d concepts", t->topic ? t->topic : "(none)",
            t->ruleCount, t->conceptCount);
    return t;
}

JNIEXPORT void JNICALL JNI(changeLogSetting)(JNIEnv *env, jclass cls, jboolean setting)
{
    logEnabled = setting;
    logLine(env, "native log on");
}

JNIEXPORT jint JNICALL JNI(initialScript)(JNIEnv *env, jclass cls, jobject context, jstring topicName)
{
    jmethodID read = (*env)->GetStaticMethodID(env, cls, "readTopicFile",
            "(Landroid/content/Context;Ljava/lang/String;)Ljava/lang/String;");
    jstring text = (*env)->CallStaticObjectMethod(env, cls, read, context, topicName);
    if (!text) {
        return 2;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    Topic *t = compile(env, chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    pthread_mutex_lock(&lock);
    release(compiled);
    compiled = t;
    pthread_mutex_unlock(&lock);
    return t ? 0 : 1;
}

static jstring topicString(JNIEnv *env, int language)
{
    pthread_mutex_lock(&lock);
    const char *value = !compiled ? NULL : language ? compiled->language : compiled->topic;
    jstring result = value ? (*env)->NewStringUTF(env, value) : NULL;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jstring JNICALL JNI(getTopic)(JNIEnv *env, jclass cls)
{
    return topicString(env, 0);
}

JNIEXPORT jstring JNICALL JNI(getLanguage)(JNIEnv *env, jclass cls)
{
    return topicString(env, 1);
}

JNIEXPORT jstring JNICALL JNI(getTalkString)(JNIEnv *env, jclass cls, jstring queryString)
{
    const char *chars = (*env)->GetStringUTFChars(env, queryString, NULL);
    const char *p = chars, *end = chars + strlen(chars);
    Heard h = { malloc((strlen(chars) / 2 + 1) * sizeof(char *)), 0 };
    char *words = malloc(strlen(chars) + 1), *word = words;
    while (nextWord(&p, end, word, end - chars + 1)) {
        h.words[h.count++] = word;
        word += strlen(word) + 1;
    }
    (*env)->ReleaseStringUTFChars(env, queryString, chars);
    jstring answer = NULL;
    pthread_mutex_lock(&lock);
    for (int i = 0; compiled && i < compiled->ruleCount; i++) {
        if (match(compiled, compiled->rules[i].pattern, &h, 0)) {
            logLine(env, "answered by the rule of line %d", compiled->rules[i].line);
            answer = (*env)->NewStringUTF(env, compiled->rules[i].answer);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    free(h.words);
    free(words);
    return answer;
}

JNIEXPORT void JNICALL JNI(finish)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    release(compiled);
    compiled = NULL;
    pthread_mutex_unlock(&lock);
}
