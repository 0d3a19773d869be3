#!/usr/bin/env python3
"""Stand-in for an OpenAI-compatible chat server: what llama-server or Ollama is to the app.

No model runs here. Each reply is computed from the request it answers and streamed as server-sent
events, a line at a time with --delay seconds between chunks:
- it says back what the user wrote, under a heading, and lists what else it received (the model,
  how many messages, the earlier user messages, the images with their MIME types and sizes);
- a user message line `tool: NAME {json arguments}` makes the reply a call of that tool, streamed in
  pieces as real servers do (id and name first, then the arguments over several chunks); several
  such lines are called one a round, in order;
- once the last tool's result comes back, the reply quotes it.
As real servers do, it answers 400 to an assistant message whose tool calls are not each followed by
their tool message.
GET /v1/models lists the models it was started with; with --ollama it answers GET /api/tags instead
(with each model's size when given as NAME=BYTES). A model it does not serve gets 404.

    python3 stubs/chat_server.py [--port 8085] [--delay 0.02] [--ollama] [--models NAME[=BYTES],...]
"""
import argparse
import base64
import binascii
import json
import re
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DEFAULT_MODELS = "Qwen3.8-27B-GSQ-RCO-IQ3_XXS-mtp.gguf,tiny-echo"
TOOL_LINE = re.compile(r"^tool:\s*(\w+)\s*(\{.*\})?\s*$", re.M)


def text_of(content):
    if isinstance(content, list):
        return "".join(p.get("text", "") for p in content if p.get("type") == "text")
    return content or ""


def images_of(content):
    found = []
    for part in content if isinstance(content, list) else []:
        if part.get("type") != "image_url":
            continue
        m = re.match(r"data:([^;,]+);base64,(.*)", part["image_url"]["url"], re.S)
        try:
            found.append(f"{m.group(1)}, {len(base64.b64decode(m.group(2), validate=True))} bytes")
        except (AttributeError, binascii.Error):
            found.append("not a base64 data URL")
    return found


def answer(request):
    """The reply to a chat request: ("text", markdown) or ("tool", (name, arguments))."""
    messages = request.get("messages", [])
    last = messages[-1] if messages else {}
    turn = max([i for i, m in enumerate(messages) if m.get("role") == "user"], default=-1)
    tool_lines = TOOL_LINE.findall(text_of(messages[turn].get("content"))) if turn >= 0 else []
    results = [m for m in messages[turn + 1:] if m.get("role") == "tool"]
    if len(results) < len(tool_lines):
        name, arguments = tool_lines[len(results)]
        return "tool", (name, arguments or "{}")
    if last.get("role") == "tool":
        calls = [c for m in messages if m.get("role") == "assistant" for c in m.get("tool_calls") or []]
        name = next((c["function"]["name"] for c in calls if c.get("id") == last.get("tool_call_id")), "?")
        return "text", f"The tool `{name}` returned:\n\n```\n{text_of(last.get('content'))}\n```\n"
    said = text_of(last.get("content"))
    earlier = [text_of(m.get("content")) for m in messages[:-1] if m.get("role") == "user"]
    images = images_of(last.get("content"))
    return "text", "\n".join([
        "# You said", "", said or "(nothing)", "", "## What I received", "",
        f"- model: {request.get('model')}",
        f"- messages: {len(messages)}",
        f"- earlier user messages: {'; '.join(earlier) if earlier else 'none'}",
        f"- images: {len(images)}" + (f" ({'; '.join(images)})" if images else ""),
    ]) + "\n"


class Handler(BaseHTTPRequestHandler):
    def send_json(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == "/v1/models" and not ARGS.ollama:
            self.send_json(200, {"object": "list", "data": [
                {"id": name, "object": "model", "owned_by": "stub"} for name in MODELS]})
        elif self.path == "/api/tags" and ARGS.ollama:
            self.send_json(200, {"models": [
                dict(name=name, model=name, **({"size": size} if size is not None else {}))
                for name, size in MODELS.items()]})
        else:
            self.send_json(404, {"error": {"message": f"no route {self.path}"}})

    def do_POST(self):
        if self.path != "/v1/chat/completions":
            return self.send_json(404, {"error": {"message": f"no route {self.path}"}})
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        model = request.get("model")
        if model not in MODELS:
            return self.send_json(404, {"error": {"message": f"model '{model}' not found"}})
        messages = request.get("messages", [])
        calls = [c for m in messages for c in m.get("tool_calls") or []]
        if any(c.get("type") != "function" for c in calls):
            return self.send_json(400, {"error": {"message": "a tool call without type \"function\""}})
        for i, m in enumerate(messages):
            ids = [c.get("id") for c in m.get("tool_calls") or []]
            answered = [n.get("tool_call_id") for n in messages[i + 1:i + 1 + len(ids)] if n.get("role") == "tool"]
            if sorted(ids) != sorted(answered):
                return self.send_json(400, {"error": {"message": "tool calls without their tool messages"}})
        kind, reply = answer(request)
        if kind == "tool":
            name, arguments = reply
            third = max(1, len(arguments) // 3)
            pieces = [arguments[i:i + third] for i in range(0, len(arguments), third)]
            deltas = [{"tool_calls": [{"index": 0, "id": f"call_{time.monotonic_ns()}", "type": "function",
                                       "function": {"name": name, "arguments": ""}}]}]
            deltas += [{"tool_calls": [{"index": 0, "function": {"arguments": p}}]} for p in pieces]
            finish = "tool_calls"
        else:
            deltas = [{"content": line} for line in reply.splitlines(keepends=True)]
            finish = "stop"
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        try:
            deltas[0]["role"] = "assistant"
            for i, delta in enumerate(deltas + [{}]):
                chunk = {"object": "chat.completion.chunk", "model": model, "choices": [
                    {"index": 0, "delta": delta, "finish_reason": finish if i == len(deltas) else None}]}
                self.wfile.write(f"data: {json.dumps(chunk)}\n\n".encode())
                self.wfile.flush()
                time.sleep(ARGS.delay)
            self.wfile.write(b"data: [DONE]\n\n")
        except (BrokenPipeError, ConnectionResetError):
            pass  # the app stopped the turn


def main():
    global ARGS, MODELS
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8085)
    parser.add_argument("--delay", type=float, default=0.02, help="seconds between streamed chunks")
    parser.add_argument("--ollama", action="store_true", help="answer /api/tags instead of /v1/models")
    parser.add_argument("--models", default=DEFAULT_MODELS, help="comma-separated NAME or NAME=BYTES")
    ARGS = parser.parse_args()
    MODELS = {}
    for entry in ARGS.models.split(","):
        name, _, size = entry.partition("=")
        MODELS[name] = int(size) if size else None
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    server.daemon_threads = True
    print(f"chat stand-in on http://127.0.0.1:{ARGS.port} serving {', '.join(MODELS)}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
