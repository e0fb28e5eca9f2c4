#!/usr/bin/env python3
"""Stand-in server for DingTalk, Yida and Fxiaoke: a small local replacement, not the real services.

It answers only the calls that xiding's own clients make, on one localhost port, and keeps its
state in memory. Its starting data comes from the JSON file named on the command line (see
data.json beside it); tokens are a plain stand-in and are not checked.

    python3 stubs/server.py stubs/data.json [PORT]      (PORT defaults to 8099)
"""
import itertools
import json
import sys
import threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(sys.argv[1], encoding="utf-8") as f:
    data = json.load(f)
dd = {"users": [], "departments": [], "instances": [], "records": [], **data.get("dingtalk", {})}
fxk = {"users": [], "punches": [], **data.get("fxiaoke", {})}
yida = data.get("yida", {}).get("instances", [])
ids = itertools.count(1)
lock = threading.Lock()


class ApiError(Exception):
    def __init__(self, status, body):
        self.status, self.body = status, body


def dd_error(code, message):
    return ApiError(200, {"errcode": code, "errmsg": message})


def api_error(message):
    return ApiError(400, {"code": "InvalidParameter", "message": message})


def page(items, number, size):
    number, size = int(number), int(size)
    return items[(number - 1) * size:number * size]


def local_ms(text):
    return int(datetime.strptime(text, "%Y-%m-%d %H:%M:%S").timestamp() * 1000)


# ---------- DingTalk ----------

def dd_user(userid):
    user = next((u for u in dd["users"] if u["userid"] == userid), None)
    if user is None:
        raise dd_error(60121, "找不到该用户")
    return user


def gettoken(q, b):
    return {"errcode": 0, "errmsg": "ok", "access_token": "stand-in-token", "expires_in": 7200}


def instance_ids(q, b):
    found = [i["processInstanceId"] for i in dd["instances"]
             if i["processCode"] == b["processCode"] and b["startTime"] <= i["createTime"] <= b.get("endTime", i["createTime"])
             and i["status"] in b.get("statuses", [i["status"]]) and i["originatorUserId"] in b.get("userIds", [i["originatorUserId"]])]
    start, size = int(b.get("nextToken") or 0), int(b.get("maxResults", 20))
    result = {"list": found[start:start + size]}
    if start + size < len(found):
        result["nextToken"] = str(start + size)
    return {"result": result}


def instance(q, b):
    found = [i for i in dd["instances"] if i["processInstanceId"] == q.get("processInstanceId")]
    if not found:
        raise api_error("审批实例不存在")
    return {"result": found[0]}


def user_get(q, b):
    return {"errcode": 0, "errmsg": "ok", "result": dd_user(b.get("userid"))}


def list_parent_by_user(q, b):
    parents = {d["dept_id"]: d.get("parent_id") for d in dd["departments"]}
    parent_list = []
    for dept in dd_user(b.get("userid")).get("dept_id_list", []):
        chain = []
        while dept is not None:
            chain.append(dept)
            dept = parents.get(dept)
        parent_list.append({"parent_dept_id_list": chain})
    return {"errcode": 0, "errmsg": "ok", "result": {"parent_list": parent_list}}


def list_record(q, b):
    start, end = local_ms(b["checkDateFrom"]), local_ms(b["checkDateTo"])
    found = [r for r in dd["records"] if r["userId"] in b["userIds"] and start <= r["userCheckTime"] <= end]
    return {"errcode": 0, "errmsg": "ok", "recordresult": found}


def record_upload(q, b):
    dd_user(b.get("userid"))
    record = {"id": next(ids), "userId": b["userid"], "userCheckTime": b["user_check_time"], "sourceType": "USER",
              "deviceName": b.get("device_name"), "deviceId": b.get("device_id")}
    dd["records"].append(record)
    return {"errcode": 0, "errmsg": "ok", "result": record}


# ---------- Yida ----------

def yida_matches(form, criteria):
    for key, want in criteria.items():
        have = form.get(key)
        if isinstance(want, list) and len(want) == 2 and isinstance(have, (int, float)):
            ok = want[0] <= have <= want[1]
        elif isinstance(want, list):
            ok = bool(set(map(str, want)) & set(map(str, have if isinstance(have, list) else [have])))
        else:
            ok = have is not None and str(have) == str(want)
        if not ok:
            return False
    return True


def yida_search(b):
    criteria = json.loads(b.get("searchFieldJson") or "{}")
    return [i for i in yida if i["formUuid"] == b["formUuid"] and yida_matches(i["formData"], criteria)
            and i.get("instanceStatus", "COMPLETED") == b.get("instanceStatus", i.get("instanceStatus", "COMPLETED"))]


def yida_form_data(form):
    """As in search results: sub-tables are cut to their first 50 rows."""
    return {k: v[:50] if k.startswith("tableField_") and isinstance(v, list) else v for k, v in form.items()}


def yida_store(form):
    for key, value in list(form.items()):
        if key.startswith("employeeField_") and not key.endswith("_id"):
            form[key + "_id"] = value if isinstance(value, list) else [value]
    return form


for loaded in yida:
    loaded.setdefault("id", "INST-" + str(next(ids)))
    yida_store(loaded["formData"])


def search_form(q, b):
    found = yida_search(b)
    return {"currentPage": b.get("currentPage", 1), "totalCount": len(found),
            "data": [{"formInstanceId": i["id"], "formUuid": i["formUuid"], "formData": yida_form_data(i["formData"])}
                     for i in page(found, b.get("currentPage", 1), b.get("pageSize", 10))]}


def search_process(q, b):
    found = yida_search(b)
    return {"pageNumber": q.get("pageNumber", 1), "totalCount": len(found),
            "data": [{"processInstanceId": i["id"], "formUuid": i["formUuid"], "instanceStatus": i.get("instanceStatus", "COMPLETED"),
                      "approvedResult": i.get("approvedResult", ""), "data": yida_form_data(i["formData"])}
                     for i in page(found, q.get("pageNumber", 1), q.get("pageSize", 10))]}


def yida_create(b, prefix, status):
    item = {"id": prefix + str(next(ids)), "formUuid": b["formUuid"], "instanceStatus": status, "approvedResult": "",
            "formData": yida_store(json.loads(b["formDataJson"]))}
    yida.append(item)
    return {"result": item["id"]}


def start_process(q, b):
    return yida_create(b, "PROC-INST-", "RUNNING")


def create_form(q, b):
    return yida_create(b, "FINST-", "COMPLETED")


def update_form(q, b):
    found = [i for i in yida if i["id"] == b["formInstanceId"]]
    if not found:
        raise api_error("表单实例不存在")
    found[0]["formData"].update(yida_store(json.loads(b["updateFormDataJson"])))
    return {"result": True}


def inner_table(q, b):
    found = [i for i in yida if i["id"] == q.get("formInstanceId") and i["formUuid"] == q.get("formUuid")]
    if not found:
        raise api_error("表单实例不存在")
    rows = found[0]["formData"].get(q.get("tableFieldId"), [])
    return {"pageNumber": q.get("pageNumber", 1), "totalCount": len(rows),
            "data": page(rows, q.get("pageNumber", 1), min(int(q.get("pageSize", 10)), 50))}


# ---------- Fxiaoke ----------

def corp_token(q, b):
    return {"errorCode": 0, "errorMessage": "success", "corpAccessToken": "stand-in-token", "corpId": b.get("appId"), "expiresIn": 7200}


def user_by_mobile(q, b):
    found = [u for u in fxk["users"] if u.get("mobile") == b.get("mobile")]
    if not found:
        return {"errorCode": 60004, "errorMessage": "手机号对应的员工不存在"}
    return {"errorCode": 0, "errorMessage": "success", "empList": found}


def attendance_find(q, b):
    found = sorted((p for p in fxk["punches"] if p["openUserId"] in b["openUserIds"] and b["startTime"] <= p["checkTime"] <= b["endTime"]),
                   key=lambda p: p["checkTime"])
    return {"errorCode": 0, "errorMessage": "success", "totalCount": len(found),
            "datas": page(found, b.get("pageNumber", 1), b.get("pageSize", 20))}


ROUTES = {
    ("GET", "/gettoken"): gettoken,
    ("POST", "/v1.0/workflow/processes/instanceIds/query"): instance_ids,
    ("GET", "/v1.0/workflow/processInstances"): instance,
    ("POST", "/topapi/v2/user/get"): user_get,
    ("POST", "/topapi/v2/department/listparentbyuser"): list_parent_by_user,
    ("POST", "/attendance/listRecord"): list_record,
    ("POST", "/topapi/attendance/record/upload"): record_upload,
    ("POST", "/v1.0/yida/forms/instances/search"): search_form,
    ("POST", "/v1.0/yida/processes/instances"): search_process,
    ("POST", "/v1.0/yida/processes/instances/start"): start_process,
    ("POST", "/v1.0/yida/forms/instances"): create_form,
    ("PUT", "/v1.0/yida/forms/instances"): update_form,
    ("GET", "/v1.0/yida/forms/innerTables"): inner_table,
    ("POST", "/cgi/corpAccessToken/get/V2"): corp_token,
    ("POST", "/cgi/user/getByMobile"): user_by_mobile,
    ("POST", "/cgi/attendance/find"): attendance_find,
}


class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        url = urlparse(self.path)
        path = url.path.rsplit("/", 1)[0] if url.path.startswith("/v1.0/yida/forms/innerTables/") else url.path
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or "{}")
        route = ROUTES.get((self.command, path))
        try:
            if route is None:
                raise ApiError(404, {"code": "NotFound", "message": "no such API: " + self.command + " " + path})
            with lock:
                status, answer = 200, route(query, body)
        except ApiError as e:
            status, answer = e.status, e.body
        text = json.dumps(answer, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=utf-8")
        self.send_header("Content-Length", str(len(text)))
        self.end_headers()
        self.wfile.write(text)

    do_GET = do_POST = do_PUT = handle_any

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 8099
    server = ThreadingHTTPServer(("localhost", port), Handler)
    print("stand-in listening on port", port, flush=True)
    server.serve_forever()
