DROP TABLE IF EXISTS cmdb_notification, cmdb_ci_data, cmdb_ci, cmdb_class_notification, cmdb_class_attribute, cmdb_attribute;

CREATE TABLE cmdb_attribute (attribute_id text PRIMARY KEY, attribute_name text, attribute_text text, attribute_type text);

CREATE TABLE cmdb_class_attribute (class_id text, attribute_id text, PRIMARY KEY (class_id, attribute_id));

CREATE TABLE cmdb_class_notification (class_id text, attribute_id text, attribute_order bigint, period integer, unit text,
    option text, target_attribute_id text, PRIMARY KEY (class_id, attribute_id));

CREATE TABLE cmdb_ci (ci_id text PRIMARY KEY, class_id text, ci_no text, ci_name text, ci_status text, ci_desc text);

CREATE TABLE cmdb_ci_data (ci_id text, attribute_id text, value text, PRIMARY KEY (ci_id, attribute_id));

CREATE TABLE cmdb_notification (notification_id text PRIMARY KEY, notify_type text, ci_id text, attribute_id text,
    receiver text, subject text, content text, create_dt timestamp);
