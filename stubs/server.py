#!/usr/bin/env python3
"""Stand-in for the PritaTix server, which can't be had here: a small working replacement that
answers the paths the SDK calls, computing each answer from the request and the settings in
stubs/data.json (apps, session timeout, the /sdk-config answer, remote config, experiments and
known deep-link clicks). Every event it receives is printed as one JSON line on stdout.

    python3 stubs/server.py --port 8787 [--data stubs/data.json]
"""
import argparse
import hashlib
import json
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class State:
    def __init__(self, data):
        self.data = data
        self.apps = {app["appId"]: app for app in data["apps"]}
        self.experiments = {exp["id"]: exp for exp in data["experiments"]}
        self.clicks = {click["clickId"]: click for click in data["deepLinkClicks"]}
        self.sessions = {}  # visitor -> (sessionId, last seen ms)
        self.installed_devices = set()
        self.lock = threading.Lock()

    # ---- events ----

    def track(self, request):
        payload = request.get("payload") or {}
        properties = payload.get("properties") or {}
        with self.lock:
            print(json.dumps({k: request[k] for k in ("type", "payload", "__timestamp") if k in request}), flush=True)
            visitor = payload.get("profileId") or properties.get("__deviceId") or "anonymous"
            timeout_min = request.get("__maxSessionTimeoutInMin") or self.data["sessionTimeoutInMin"]
            return self.session(visitor, timeout_min * 60_000)

    def session(self, visitor, timeout_ms):
        now = int(time.time() * 1000)
        session_id, last_seen = self.sessions.get(visitor, (None, 0))
        if session_id is None or now - last_seen > timeout_ms:
            session_id = str(uuid.uuid4())
        self.sessions[visitor] = (session_id, now)
        return {"sessionId": session_id, "estimatedSessionTtlMs": timeout_ms, "estimatedSessionExpiresAt": now + timeout_ms}

    def track_batch(self, request):
        results = [self.track(item) for item in request.get("batch", [])]
        answer = dict(results[-1]) if results else {}
        answer["results"] = results
        return answer

    # ---- experiments ----

    def assign(self, experiment, user_id, hash_key):
        variants = experiment["variants"]
        if not experiment.get("active", True):
            variant, reason = variants[0], "experiment_inactive"
        else:
            variant = next((v for v in variants if user_id and user_id in v.get("userIds", [])), None)
            reason = "fixed_user_override"
            if variant is None:
                digest = hashlib.sha256(f"{experiment['id']}:{hash_key or ''}".encode()).digest()
                point = int.from_bytes(digest[:8], "big") % sum(v["weight"] for v in variants)
                for variant in variants:
                    point -= variant["weight"]
                    if point < 0:
                        break
                reason = "random_allocation"
        names = {
            "experimentId": experiment["id"], "experimentName": experiment["name"],
            "variantId": variant["id"], "variantName": variant["name"],
        }
        return dict(names, reason=reason, matchedRuleId=None, assignmentMode=experiment["assignmentMode"],
                    message=None, attribution=names)

    def assign_one(self, request):
        experiment = self.experiments.get(request.get("experimentId"))
        if experiment is None:
            return None
        user_id = request.get("userId")
        return self.assign(experiment, user_id, user_id or request.get("deviceId"))

    def auto_assign(self, request):
        modes = request.get("modes") or ["profile", "session"]
        user_id = request.get("userId")
        assignments = []
        for experiment in self.experiments.values():
            mode = experiment["assignmentMode"]
            if experiment.get("active", True) and mode in modes:
                key = request.get("sessionId") if mode == "session" else user_id or request.get("deviceId")
                assignments.append(self.assign(experiment, user_id, key))
        return {"assignments": assignments}

    # ---- configuration and deep links ----

    def remote_config(self, query):
        config = self.data["remoteConfig"]
        parameters = dict(config["parameters"])
        for override in config.get("overrides", []):
            if all(query.get(key) == str(value) for key, value in override["conditions"].items()):
                parameters.update(override["parameters"])
        return {"parameters": parameters}

    def sdk_config(self):
        config = self.data["sdkConfig"]
        return {key: config.get(key) for key in ("version", "ttlSec", "maxSessionTimeoutInMin", "collection")}

    def resolve_install(self, request):
        click_id, matched_by = request.get("clickId"), "click_id"
        if not click_id and request.get("installReferrer"):
            click_id = parse_qs(request["installReferrer"]).get("fa_click_id", [None])[0]
            matched_by = "install_referrer"
        click = self.clicks.get(click_id)
        if click is None:
            return {"attribution": None}
        device_id = request.get("deviceId")
        with self.lock:
            result_type = "reinstall" if device_id and device_id in self.installed_devices else "install"
            if device_id:
                self.installed_devices.add(device_id)
        return {"attribution": {
            "id": str(uuid.uuid4()), "deepLinkId": click["deepLinkId"], "clickId": click_id,
            "resultType": result_type, "confidence": "high", "matchedBy": matched_by,
        }}


def handler_for(state):
    class Handler(BaseHTTPRequestHandler):
        def authorized(self):
            app = state.apps.get(self.headers.get("flash-analytics-client-id"))
            if app is None:
                return False
            secret = app.get("secretKey")
            return secret is None or self.headers.get("flash-analytics-client-secret") == secret

        def answer(self, code, body=None):
            data = json.dumps(body).encode() if body is not None else b""
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            if not self.authorized():
                return self.answer(401, {"error": "unauthorized"})
            url = urlparse(self.path)
            query = {key: values[0] for key, values in parse_qs(url.query).items()}
            if url.path == "/remote-config":
                return self.answer(200, state.remote_config(query))
            if url.path == "/sdk-config":
                return self.answer(200, state.sdk_config())
            self.answer(404, {"error": "not found"})

        def do_POST(self):
            if not self.authorized():
                return self.answer(401, {"error": "unauthorized"})
            length = int(self.headers.get("Content-Length") or 0)
            try:
                request = json.loads(self.rfile.read(length) or b"{}")
            except ValueError:
                return self.answer(400, {"error": "bad json"})
            routes = {
                "/track": state.track,
                "/track/batch": state.track_batch,
                "/experiments/assign": state.assign_one,
                "/experiments/auto-assign": state.auto_assign,
                "/deep-links/resolve-install-context": state.resolve_install,
            }
            route = routes.get(urlparse(self.path).path)
            body = route(request) if route else None
            self.answer(200, body) if body is not None else self.answer(404, {"error": "not found"})

        def log_message(self, *args):
            pass  # stdout carries the events only

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the PritaTix server")
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--data", default=__file__.rsplit("/", 1)[0] + "/data.json")
    args = parser.parse_args()
    with open(args.data) as fh:
        state = State(json.load(fh))
    server = ThreadingHTTPServer((args.host, args.port), handler_for(state))
    print(json.dumps({"listening": f"http://{args.host}:{args.port}"}), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
